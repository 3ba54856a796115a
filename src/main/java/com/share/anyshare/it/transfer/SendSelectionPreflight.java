package com.share.anyshare.it.transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Turns a send selection into the regular files of one group, each with the relative path the
 * receiver stores it under. A selected file keeps its name; a selected folder contributes every
 * file below it as "folder/sub/name".
 */
public final class SendSelectionPreflight {
    public enum FailureCode { EMPTY_SELECTION, TOO_MANY_FILES, INVALID_FOLDER, INVALID_PATH, SOURCE_UNAVAILABLE }

    /** The bound of one group, as beginBatch takes it. */
    private static final int MAX_FILES = 10000;

    private SendSelectionPreflight() { }

    /** Runs before each selected entry and folder child; throwing stops the preflight. */
    public interface Check { void check() throws IOException; }

    public static final class Failure extends Exception {
        public final FailureCode code;
        /** The relative path the failure concerns, or "" when it concerns the whole selection. */
        public final String relativePath;

        private Failure(FailureCode code, String relativePath, Throwable cause) {
            super(code.name(), cause);
            this.code = code;
            this.relativePath = relativePath == null ? "" : relativePath;
        }
    }

    /** A canonical readable file and its validated receiver relative path. */
    public static final class Source {
        public final File file;
        public final String relativePath;

        private Source(File file, String relativePath) {
            this.file = file;
            this.relativePath = relativePath;
        }
    }

    public static List<Source> prepare(List<File> selection, Check check) throws Failure, IOException {
        List<Source> sources = new ArrayList<>();
        if (selection != null) {
            for (File selected : selection) {
                check.check();
                String name = selected == null ? "" : selected.getName();
                File canonical;
                // A selected path reached through a link is refused like a missing one.
                try { canonical = selected == null ? null : canonicalWithoutLink(selected); }
                catch (IOException | SecurityException unavailable) {
                    throw new Failure(FailureCode.SOURCE_UNAVAILABLE, name, unavailable);
                }
                if (canonical != null && canonical.isDirectory()) addFolder(canonical, name, sources, check);
                else addFile(canonical, name, sources);
            }
        }
        // A selection of empty folders is as empty as no selection at all.
        if (sources.isEmpty()) throw new Failure(FailureCode.EMPTY_SELECTION, "", null);
        return sources;
    }

    private static void addFolder(File folder, String relativePath, List<Source> sources, Check check)
            throws Failure, IOException {
        // Checking each folder's own path bounds the depth by the path rules (128 segments).
        requirePath(relativePath);
        File[] children = folder.canRead() ? folder.listFiles() : null;
        if (children == null) throw new Failure(FailureCode.INVALID_FOLDER, relativePath, null);
        // Sorted by name, so the send order does not depend on listFiles order.
        Arrays.sort(children, Comparator.comparing(File::getName));
        for (File child : children) {
            check.check();
            String childPath = relativePath + "/" + child.getName();
            // The folder is canonical, so a child whose canonical form differs is a link: it could
            // lead outside the folder or back into it, and fails the folder.
            try { canonicalWithoutLink(child); }
            catch (IOException | SecurityException link) {
                throw new Failure(FailureCode.INVALID_FOLDER, childPath, link);
            }
            if (child.isDirectory()) addFolder(child, childPath, sources, check);
            else addFile(child, childPath, sources);
        }
    }

    private static void addFile(File file, String relativePath, List<Source> sources) throws Failure {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new Failure(FailureCode.SOURCE_UNAVAILABLE, relativePath, null);
        }
        requirePath(relativePath);
        if (sources.size() >= MAX_FILES) throw new Failure(FailureCode.TOO_MANY_FILES, relativePath, null);
        sources.add(new Source(file, relativePath));
    }

    private static void requirePath(String relativePath) throws Failure {
        try { OwnedStorage.validateRelativePath(relativePath); }
        catch (IOException invalid) { throw new Failure(FailureCode.INVALID_PATH, relativePath, invalid); }
    }

    /** The canonical file, refused when its absolute path passes through a link. */
    static File canonicalWithoutLink(File file) throws IOException {
        File absolute = file.getAbsoluteFile(), canonical = absolute.getCanonicalFile();
        if (!canonical.equals(absolute)) throw new IOException("Source path passes through a link");
        return canonical;
    }

    /** A failing relative path as the screen shows it: control characters become U+FFFD. */
    public static String displayPath(String relativePath) {
        if (relativePath == null) return "";
        StringBuilder display = new StringBuilder(relativePath.length());
        for (int index = 0; index < relativePath.length(); index++) {
            char character = relativePath.charAt(index);
            display.append(Character.isISOControl(character) ? '\uFFFD' : character);
        }
        return display.toString();
    }
}
