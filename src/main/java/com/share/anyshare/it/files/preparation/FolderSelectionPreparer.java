/*
 * Turns a selection containing directories into a list where each directory is replaced by a ZIP
 * archive written under cacheDir/folder-preparation, while other entries pass through unchanged
 * and in order. prepare creates a randomly named staging root held by a Lease, which registers it
 * in ACTIVE_STAGING_ROOTS so pruneStale skips it. Each directory is scanned into a sorted Node
 * list, written to a ".part" file and then renamed. Every source file is re-checked against its
 * scanned path, length and timestamp around copying. Any failure deletes partial output and the
 * whole staging root and surfaces as a Failure carrying a code and relative path.
 */
package com.share.anyshare.it.files.preparation;

import androidx.annotation.Nullable;

import com.share.anyshare.it.files.FileEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Converts selected directories into owned private ZIP files.
 */
public final class FolderSelectionPreparer {
    public enum FailureCode { CANCELLED, SOURCE_UNAVAILABLE, INVALID_PATH, TOO_MANY_ENTRIES, SOURCE_CHANGED, WRITE_FAILED }

    private static final int BUFFER_SIZE = 8192;
    private static final int MAX_DEPTH = 64;
    /**
     * Counts directory and file nodes together across one archive.
     */
    private static final int MAX_ENTRIES = 100000;
    /**
     * 24 hours, or 86,400,000 ms; pruneStale compares a staging root's lastModified against now
     * minus this.
     */
    private static final long STALE_AFTER_MS = 24L * 60L * 60L * 1000L;
    private static final String STAGING_DIRECTORY = "folder-preparation";
    private static final String STAGING_PREFIX = "prepared-";
    /**
     * Absolute paths of staging roots owned by an unreleased Lease, shared across threads and
     * calls; pruneStale never deletes a path found here.
     */
    private static final Set<String> ACTIVE_STAGING_ROOTS =
            Collections.synchronizedSet(new HashSet<>());
    /**
     * Does nothing, so the public prepare copies without per-chunk callbacks.
     */
    private static final CopyObserver NO_COPY_OBSERVER =
            (source, bytesCopied) -> { };

    private FolderSelectionPreparer() { }

    public interface Cancellation { boolean isCancelled(); }

    public interface Progress { void onProgress(String currentName, int completed, int total); }

    public static final class Failure extends Exception {
        public final FailureCode code;
        public final String relativePath;
        private Failure(FailureCode code, String relativePath, @Nullable Throwable cause) {
            // The exception message is the code name, and a null relativePath is stored as "" so
            // readers need no null check.
            super(code.name(), cause);
            this.code = code;
            this.relativePath = relativePath == null ? "" : relativePath;
        }
    }

    /** Exclusive owner of a staged directory. Call {@link #release()} once ownership is replaced or discarded. */
    public static final class Lease implements Runnable {
        private final File stagingRoot;
        private final String stagingKey;
        private boolean released;

        private Lease(File stagingRoot) {
            this.stagingRoot = stagingRoot;
            stagingKey = stagingRoot.getAbsolutePath();
            ACTIVE_STAGING_ROOTS.add(stagingKey);
        }

        public void release() {
            finish(true);
        }

        @Override public void run() {
            finish(true);
        }

        /**
         * Both callers pass true. The synchronized released flag makes every call after the first
         * a no-op, so the lease can be handed out as a Runnable and also released directly without
         * deleting twice.
         */
        private synchronized void finish(boolean deleteRoot) {
            if (released) return;
            released = true;
            ACTIVE_STAGING_ROOTS.remove(stagingKey);
            if (deleteRoot) deleteOwnedTree(stagingRoot);
        }
    }

    public static final class Prepared {
        public final List<FileEntry> entries;
        @Nullable private final Lease lease;

        private Prepared(List<FileEntry> entries, @Nullable Lease lease) {
            // The list is copied before wrapping, so later changes to the caller's list do not
            // show through.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.lease = lease;
        }

        public boolean containsGeneratedArchive() { return lease != null; }

        public Runnable releaseAction() {
            // A null lease maps to an empty Runnable, so callers can schedule cleanup
            // unconditionally.
            return lease == null ? () -> { } : lease;
        }

        public void release() {
            if (lease != null) lease.release();
        }
    }

    /**
     * Called after each chunk is written with the running byte total; an IOException thrown here
     * aborts the archive as WRITE_FAILED.
     */
    interface CopyObserver {
        void afterChunk(File source, long bytesCopied) throws IOException;
    }

    /**
     * True as soon as any non-null entry is a DIRECTORY; a null list, an empty list or files only
     * give false.
     */
    public static boolean requiresPreparation(@Nullable List<FileEntry> selected) {
        if (selected == null) return false;
        for (FileEntry entry : selected)
            if (entry != null && entry.kind == FileEntry.Kind.DIRECTORY) return true;
        return false;
    }

    public static Prepared prepare(@Nullable List<FileEntry> selected, File cacheDir,
            @Nullable Progress progress, @Nullable Cancellation cancellation) throws Failure {
        return prepare(selected, cacheDir, progress, cancellation, NO_COPY_OBSERVER);
    }

    static Prepared prepare(@Nullable List<FileEntry> selected, File cacheDir,
            @Nullable Progress progress, @Nullable Cancellation cancellation,
            @Nullable CopyObserver copyObserver) throws Failure {
        // Rejected before anything is created on disk.
        if (selected == null || selected.isEmpty()) throw new Failure(FailureCode.SOURCE_UNAVAILABLE, "", null);
        File stagingParent = new File(cacheDir, STAGING_DIRECTORY);
        try {
            ensureDirectory(stagingParent);
            // Pruning runs before the new root exists; a prune failure becomes WRITE_FAILED.
            pruneStale(stagingParent);
        } catch (IOException | SecurityException e) {
            throw new Failure(FailureCode.WRITE_FAILED, "", e);
        }
        File stagingRoot = new File(stagingParent, STAGING_PREFIX + UUID.randomUUID());
        Lease lease = new Lease(stagingRoot);
        List<FileEntry> prepared = new ArrayList<>(selected.size());
        // Seeded with the lower-cased names of non-directory entries, so an archive never takes a
        // name equal, ignoring case, to a file also in the selection; selecting "Photos.zip" and
        // folder "photos" yields "photos (2).zip".
        Set<String> usedOutputNames = new HashSet<>();
        for (FileEntry entry : selected)
            if (entry != null && entry.kind != FileEntry.Kind.DIRECTORY && entry.file != null)
                usedOutputNames.add(entry.file.getName().toLowerCase(Locale.ROOT));
        try {
            ensureDirectory(stagingRoot);
            for (FileEntry entry : selected) {
                checkCancelled(cancellation, "");
                // A null entry or null file aborts the whole preparation, even if earlier archives
                // succeeded.
                if (entry == null || entry.file == null) throw new Failure(FailureCode.SOURCE_UNAVAILABLE, "", null);
                if (entry.kind != FileEntry.Kind.DIRECTORY) { prepared.add(entry); continue; }
                File root = canonicalDirectory(entry);
                String outputName = uniqueArchiveName(root.getName(), usedOutputNames);
                File output = new File(stagingRoot, outputName);
                writeArchive(root, output, outputName, progress, cancellation, copyObserver);
                prepared.add(new FileEntry(output, output.getName(), FileEntry.Kind.FILE,
                        null, 0L));
            }
            return new Prepared(prepared, lease);
        } catch (Failure e) {
            lease.release();
            throw e;
        } catch (IOException | RuntimeException e) {
            lease.release();
            throw new Failure(FailureCode.WRITE_FAILED, "", e);
        }
    }

    private static void writeArchive(File root, File output, String outputName,
            @Nullable Progress progress, @Nullable Cancellation cancellation,
            @Nullable CopyObserver copyObserver) throws Failure {
        // Scanning fully before writing gives a fixed total for progress and fails early on
        // invalid trees.
        List<Node> nodes = scan(root, safeEntryName(root.getName()), cancellation);
        int total = nodes.size();
        int completed = 0;
        report(progress, outputName, completed, total);
        // The archive is written beside its target as ".part" and renamed only after the stream is
        // closed, so output never names an incomplete file.
        File part = new File(output.getParentFile(), output.getName() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(part), BUFFER_SIZE))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (Node node : nodes) {
                checkCancelled(cancellation, node.relativePath);
                ZipEntry entry = new ZipEntry(node.archivePath);
                entry.setTime(node.source.lastModified());
                zip.putNextEntry(entry);
                // Directory entries carry no data; their names end in "/".
                if (!node.directory) copy(node, zip, buffer, cancellation, copyObserver);
                zip.closeEntry();
                completed++;
                report(progress, outputName, completed, total);
            }
        } catch (Failure e) {
            deleteOwnedTree(part);
            throw e;
        } catch (IOException | SecurityException e) {
            deleteOwnedTree(part);
            throw new Failure(FailureCode.WRITE_FAILED, outputName, e);
        }
        // Runs after try-with-resources has closed the stream, so the ZIP is complete when
        // renamed.
        if (!part.renameTo(output)) {
            deleteOwnedTree(part);
            throw new Failure(FailureCode.WRITE_FAILED, outputName, null);
        }
    }

    private static List<Node> scan(File root, String rootEntry,
            @Nullable Cancellation cancellation) throws Failure {
        ArrayList<Node> nodes = new ArrayList<>();
        // The shared set is never trimmed, so any directory path reached twice anywhere in the
        // tree fails with INVALID_PATH.
        scanDirectory(root, rootEntry, nodes, new HashSet<>(), 0, cancellation);
        return nodes;
    }

    private static void scanDirectory(File directory, String archivePath, List<Node> nodes,
            Set<String> activePath, int depth, @Nullable Cancellation cancellation) throws Failure {
        checkCancelled(cancellation, archivePath);
        // The root is depth 0, so up to 64 nested levels below it are accepted and the 65th fails.
        if (depth > MAX_DEPTH) throw new Failure(FailureCode.INVALID_PATH, archivePath, null);
        if (!activePath.add(directory.getPath()))
            throw new Failure(FailureCode.INVALID_PATH, archivePath, null);
        // The directory node precedes its children, so each directory entry appears before its
        // contents.
        nodes.add(Node.directory(directory, archivePath + "/"));
        File[] children;
        try {
            children = directory.listFiles();
        } catch (SecurityException e) {
            throw new Failure(FailureCode.SOURCE_UNAVAILABLE, archivePath, e);
        }
        // listFiles returns null on an I/O error or when the path is not a directory.
        if (children == null)
            throw new Failure(FailureCode.SOURCE_UNAVAILABLE, archivePath, null);
        List<File> sorted = new ArrayList<>();
        Collections.addAll(sorted, children);
        // Case-insensitive name order keeps archive entry order independent of listing order.
        Comparator<File> byName = Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
        sorted.sort(byName);
        for (File child : sorted) {
            checkCancelled(cancellation, archivePath);
            // Checked before each child, so scanning fails once 100,000 nodes have been collected.
            if (nodes.size() >= MAX_ENTRIES) throw new Failure(FailureCode.TOO_MANY_ENTRIES, archivePath, null);
            File canonicalChild;
            try { canonicalChild = child.getCanonicalFile(); }
            catch (IOException | SecurityException e) { throw new Failure(FailureCode.SOURCE_UNAVAILABLE, archivePath + "/" + child.getName(), e); }
            // A child whose canonical form leaves this directory, such as a link pointing
            // elsewhere, rejects the whole archive.
            if (!isStrictlyBelow(directory, canonicalChild))
                throw new Failure(FailureCode.INVALID_PATH, archivePath + "/" + child.getName(), null);
            // The entry name comes from the listed name, not the canonical one.
            String childPath = archivePath + "/" + safeEntryName(child.getName());
            if (canonicalChild.isDirectory()) {
                scanDirectory(canonicalChild, childPath, nodes, activePath, depth + 1, cancellation);
            } else if (canonicalChild.isFile() && canonicalChild.canRead()) {
                nodes.add(Node.file(canonicalChild, childPath));
            } else {
                throw new Failure(FailureCode.SOURCE_UNAVAILABLE, childPath, null);
            }
        }
    }

    private static File canonicalDirectory(FileEntry entry) throws Failure {
        try {
            File canonical = entry.file.getCanonicalFile();
            // The selected path must already be canonical; a path with ".." or a linked component
            // differs from its canonical form and is refused.
            if (!canonical.getPath().equals(entry.file.getPath()) || !canonical.isDirectory() || !canonical.canRead())
                throw new Failure(FailureCode.SOURCE_UNAVAILABLE, entry.name, null);
            return canonical;
        } catch (IOException | SecurityException e) {
            throw new Failure(FailureCode.SOURCE_UNAVAILABLE, entry.name, e);
        }
    }

    private static void copy(Node node, ZipOutputStream out, byte[] buffer,
            @Nullable Cancellation cancellation, @Nullable CopyObserver copyObserver)
            throws IOException, Failure {
        // The snapshot is checked before opening, after opening, on a read error and after end of
        // stream, so a file changed mid-copy fails as SOURCE_CHANGED.
        verifyFileSnapshot(node);
        java.io.InputStream opened;
        try {
            opened = new BufferedInputStream(new FileInputStream(node.source), BUFFER_SIZE);
        } catch (IOException | SecurityException e) {
            throw new Failure(FailureCode.SOURCE_CHANGED, node.relativePath, e);
        }
        long copied = 0L;
        try (java.io.InputStream input = opened) {
            verifyFileSnapshot(node);
            int read;
            while (true) {
                try {
                    read = input.read(buffer);
                } catch (IOException e) {
                    // A changed file turns a read error into SOURCE_CHANGED; otherwise the
                    // IOException propagates and becomes WRITE_FAILED.
                    verifyFileSnapshot(node);
                    throw e;
                }
                if (read == -1) break;
                checkCancelled(cancellation, node.relativePath);
                out.write(buffer, 0, read);
                copied += read;
                if (copyObserver != null) copyObserver.afterChunk(node.source, copied);
            }
        }
        verifyFileSnapshot(node);
        // Catches growth or truncation that left length and timestamp equal to the scan.
        if (copied != node.length)
            throw new Failure(FailureCode.SOURCE_CHANGED, node.relativePath, null);
    }

    private static void verifyFileSnapshot(Node node) throws Failure {
        try {
            File current = node.source.getCanonicalFile();
            // Compares the live file with the canonical path, length and lastModified captured at
            // scan time.
            if (!current.getPath().equals(node.canonicalPath) || !current.isFile() || !current.canRead()
                    || current.length() != node.length || current.lastModified() != node.lastModified)
                throw new Failure(FailureCode.SOURCE_CHANGED, node.relativePath, null);
        } catch (IOException | SecurityException e) {
            throw new Failure(FailureCode.SOURCE_CHANGED, node.relativePath, e);
        }
    }

    private static void checkCancelled(@Nullable Cancellation cancellation,
            String relativePath) throws Failure {
        // isInterrupted leaves the interrupt flag set, so an interrupted thread cancels here as
        // well.
        if (Thread.currentThread().isInterrupted()
                || (cancellation != null && cancellation.isCancelled()))
            throw new Failure(FailureCode.CANCELLED, relativePath, null);
    }

    private static void report(@Nullable Progress progress, String currentName,
            int completed, int total) {
        if (progress != null) progress.onProgress(currentName, completed, total);
    }

    private static void ensureDirectory(File directory) throws IOException {
        // mkdirs can fail because another thread created the directory first, so isDirectory is
        // checked again.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
            throw new IOException("Unable to create owned staging directory");
    }

    private static String uniqueArchiveName(String folderName, Set<String> used) {
        String base = safeOutputName(folderName);
        // A ".zip" suffix in any case is stripped, so folder "Backup.ZIP" becomes "Backup.zip";
        // collisions then try " (2)", " (3)" and so on.
        if (base.toLowerCase(Locale.ROOT).endsWith(".zip")) base = base.substring(0, base.length() - 4);
        String candidate = base + ".zip";
        int suffix = 2;
        while (!used.add(candidate.toLowerCase(Locale.ROOT))) {
            candidate = base + " (" + suffix + ").zip";
            suffix++;
        }
        return candidate;
    }

    private static String safeOutputName(@Nullable String name) {
        // Reserved path characters and control characters become "_" and the result is trimmed;
        // "a:b" becomes "a_b", and an empty, "." or ".." name becomes "folder".
        String safe = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return safe.isEmpty() || safe.equals(".") || safe.equals("..") ? "folder" : safe;
    }

    private static String safeEntryName(@Nullable String name) {
        // Only backslash and NUL are replaced; empty, "." and ".." become "_".
        String safe = name == null ? "" : name.replace('\\', '_').replace('\0', '_');
        return safe.isEmpty() || safe.equals(".") || safe.equals("..") ? "_" : safe;
    }

    private static boolean isStrictlyBelow(File parent, File child) throws Failure {
        String parentPath;
        String childPath;
        try {
            parentPath = parent.getCanonicalPath();
            childPath = child.getCanonicalPath();
        } catch (IOException e) {
            throw new Failure(FailureCode.SOURCE_UNAVAILABLE, child.getPath(), e);
        }
        // The separator is appended so "/a/bc" does not count as below "/a/b".
        if (!parentPath.endsWith(File.separator)) parentPath += File.separator;
        // The parent itself is not strictly below itself.
        return childPath.startsWith(parentPath) && childPath.length() > parentPath.length();
    }

    private static void pruneStale(File directory) {
        File[] children = directory.listFiles();
        if (children == null) return;
        long cutoff = System.currentTimeMillis() - STALE_AFTER_MS;
        // Only prefix-named entries are removed, judged by their own lastModified, and never while
        // leased.
        for (File child : children)
            if (child.getName().startsWith(STAGING_PREFIX) && child.lastModified() < cutoff
                    && !ACTIVE_STAGING_ROOTS.contains(child.getAbsolutePath()))
                deleteOwnedTree(child);
    }

    /**
     * Deletes depth first, children before parents; a failed delete is logged and not thrown, so
     * cleanup never masks the original error.
     */
    private static void deleteOwnedTree(@Nullable File target) {
        if (target == null || !target.exists()) return;
        File[] children = target.listFiles();
        if (children != null) for (File child : children) deleteOwnedTree(child);
        if (!target.delete() && target.exists())
            System.err.println("Unable to delete owned folder-preparation output");
    }

    /**
     * Scan-time snapshot of one archive entry, used to detect source changes during copying.
     */
    private static final class Node {
        final File source;
        final String archivePath;
        final String relativePath;
        final boolean directory;
        final String canonicalPath;
        final long length;
        final long lastModified;

        private Node(File source, String archivePath, String relativePath, boolean directory,
                String canonicalPath, long length, long lastModified) {
            this.source = source;
            this.archivePath = archivePath;
            this.relativePath = relativePath;
            this.directory = directory;
            this.canonicalPath = canonicalPath;
            this.length = length;
            this.lastModified = lastModified;
        }

        static Node directory(File source, String archivePath) {
            // relativePath drops the trailing "/", and length and timestamp are 0 because
            // directory nodes are never verified.
            return new Node(source, archivePath, archivePath.substring(0, archivePath.length() - 1),
                    true, source.getPath(), 0L, 0L);
        }

        /**
         * Length and lastModified are captured at scan time for verifyFileSnapshot and the final
         * byte count check.
         */
        static Node file(File source, String relativePath) {
            return new Node(source, relativePath, relativePath, false,
                    source.getPath(), source.length(), source.lastModified());
        }
    }
}
