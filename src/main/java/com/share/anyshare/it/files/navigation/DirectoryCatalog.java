/*
 * Lists one directory into a sorted, read-only snapshot while keeping it inside a root. Both root
 * and requested directory are resolved to canonical paths, and the requested one must lie under
 * the root. Each child is kept only if its canonical target is still under the root and does not
 * point back at the requested directory or one of its ancestors. Kept entries are ordered
 * directories first, then by case-insensitive name. The class has no state and only static
 * methods.
 */
package com.share.anyshare.it.files.navigation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Takes immutable snapshots of a local directory confined to a root directory. */
public final class DirectoryCatalog {
    /**
     * NONE means every child was listed. ACCESS_DENIED covers missing permission, null arguments,
     * a path outside the root and security errors. READ_FAILED covers canonicalization errors, a
     * non-directory, a listing that returns null while the directory is readable, and
     * interruption. PARTIAL_ACCESS means some children were skipped.
     */
    public enum Problem { NONE, ACCESS_DENIED, READ_FAILED, PARTIAL_ACCESS }

    public static final class Entry {
        /**
         * file is the child's canonical target, while name is the name as listed, which for a link
         * is the link's own name.
         */
        public final File file;
        public final String name;
        public final boolean directory;

        Entry(File file, String name, boolean directory) {
            this.file = file;
            this.name = name;
            this.directory = directory;
        }
    }

    public static final class Snapshot {
        public final File directory;
        public final List<Entry> entries;
        public final Problem problem;

        private Snapshot(File directory, List<Entry> entries, Problem problem) {
            this.directory = directory;
            // The list is copied before wrapping, so later changes to the caller's list do not
            // show in the snapshot.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.problem = problem;
        }
    }

    private DirectoryCatalog() {}

    /**
     * Captures only entries whose canonical targets remain under the granted root.
     * Filesystem failures are converted into snapshot problems instead of being thrown.
     */
    public static Snapshot capture(File root, File requested, boolean permissionGranted) {
        // These early failures carry a null directory because no canonical path was resolved yet.
        if (!permissionGranted) return snapshot(null, new ArrayList<Entry>(), Problem.ACCESS_DENIED);
        if (root == null || requested == null) {
            return snapshot(null, new ArrayList<Entry>(), Problem.ACCESS_DENIED);
        }

        File canonicalRoot;
        File canonicalRequested;
        try {
            canonicalRoot = root.getCanonicalFile();
            canonicalRequested = requested.getCanonicalFile();
        } catch (SecurityException denied) {
            return snapshot(null, new ArrayList<Entry>(), Problem.ACCESS_DENIED);
        } catch (IOException failed) {
            return snapshot(null, new ArrayList<Entry>(), Problem.READ_FAILED);
        }
        // For example, with root /data/root and requested /data/root/../other, the canonical path
        // is /data/other, which is outside the root, so the result is ACCESS_DENIED.
        if (!isWithin(canonicalRoot, canonicalRequested)) {
            return snapshot(canonicalRequested, new ArrayList<Entry>(), Problem.ACCESS_DENIED);
        }

        try {
            if (!canonicalRequested.exists() || !canonicalRequested.isDirectory()) {
                return snapshot(canonicalRequested, new ArrayList<Entry>(), Problem.READ_FAILED);
            }
        } catch (SecurityException denied) {
            return snapshot(canonicalRequested, new ArrayList<Entry>(), Problem.ACCESS_DENIED);
        }

        File[] children;
        try {
            children = canonicalRequested.listFiles();
        } catch (SecurityException denied) {
            return snapshot(canonicalRequested, new ArrayList<Entry>(), Problem.ACCESS_DENIED);
        }
        // listFiles returned null, so canRead tells a permission problem apart from any other read
        // failure.
        if (children == null) {
            Problem problem;
            try {
                problem = canonicalRequested.canRead() ? Problem.READ_FAILED : Problem.ACCESS_DENIED;
            } catch (SecurityException denied) {
                problem = Problem.ACCESS_DENIED;
            }
            return snapshot(canonicalRequested, new ArrayList<Entry>(), problem);
        }

        List<Entry> entries = new ArrayList<>();
        boolean sawUnavailableChild = false;
        for (File child : children) {
            // On interruption the entries gathered so far are returned, sorted, with READ_FAILED.
            if (Thread.currentThread().isInterrupted()) {
                sort(entries);
                return snapshot(canonicalRequested, entries, Problem.READ_FAILED);
            }
            try {
                File canonicalChild = child.getCanonicalFile();
                // Children outside the root or aliasing an ancestor are dropped and turn the
                // result into PARTIAL_ACCESS.
                if (!isWithin(canonicalRoot, canonicalChild)
                        || aliasesAncestor(child, canonicalChild, canonicalRequested)) {
                    sawUnavailableChild = true;
                    continue;
                }
                entries.add(new Entry(canonicalChild, child.getName(), child.isDirectory()));
            } catch (SecurityException | IOException unavailable) {
                sawUnavailableChild = true;
            }
        }
        sort(entries);
        return snapshot(canonicalRequested, entries,
                sawUnavailableChild ? Problem.PARTIAL_ACCESS : Problem.NONE);
    }

    static void sort(List<Entry> entries) {
        Collections.sort(entries, (first, second) -> {
            // Directories sort before files; entries of the same kind are ordered by compareNames.
            if (first.directory != second.directory) return first.directory ? -1 : 1;
            return compareNames(first.name, second.name);
        });
    }

    /** Case-insensitive order by lowercased characters; a shorter prefix sorts first. */
    public static int compareNames(String first, String second) {
        // A null name is treated as empty. For example, "apple" versus "Apple2" lowercases to a
        // shared five-character prefix, so the shorter name sorts first and the result is -1.
        String left = first == null ? "" : first.toLowerCase(Locale.ROOT);
        String right = second == null ? "" : second.toLowerCase(Locale.ROOT);
        int limit = Math.min(left.length(), right.length());
        for (int index = 0; index < limit; ++index) {
            char a = left.charAt(index);
            char b = right.charAt(index);
            if (a != b) return a < b ? -1 : 1;
        }
        return Integer.compare(left.length(), right.length());
    }

    public static boolean isWithin(File root, File candidate) {
        if (root == null || candidate == null) return false;
        String rootPath = root.getPath();
        String candidatePath = candidate.getPath();
        // A separator is appended so that /data/rootx is not taken as inside /data/root; a root
        // already ending in a separator, such as "/", is used unchanged.
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return candidatePath.equals(rootPath) || candidatePath.startsWith(prefix);
    }

    private static boolean aliasesAncestor(File raw, File canonicalChild, File requested) {
        // A child whose absolute path already equals its canonical path is not an alias. Otherwise
        // it is an alias when its target is the requested directory or an ancestor. For example,
        // requested /r/a with a link /r/a/up pointing to /r matches "/r/" as a prefix and is
        // skipped, preventing listing loops.
        if (raw.getAbsoluteFile().equals(canonicalChild)) return false;
        return canonicalChild.equals(requested)
                || requested.getPath().startsWith(canonicalChild.getPath() + File.separator);
    }

    private static Snapshot snapshot(File directory, List<Entry> entries, Problem problem) {
        return new Snapshot(directory, entries, problem);
    }
}
