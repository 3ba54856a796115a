/*
 * Keeps received files inside one canonical directory. Incoming data goes to temporary files in a
 * reserved staging subdirectory. Commit then validates the caller's relative path, creates the
 * intermediate directories, reserves a unique name and moves the staged file there through the
 * Publisher. If that rename is refused, it copies the file into staging beside the target, checks
 * the copy's length and end-to-end hash, and renames it. checkOwnedPath checks the paths this
 * class builds, rejecting any outside the root or reached through a link. Staged files must come
 * from createPartial before they are passed to commit.
 */
package com.share.anyshare.it.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.logging.Logger;

final class OwnedStorage {
    /** Reserved private staging directory name. */
    static final String PARTIAL_DIRECTORY = ".sharein-partials";

    /** Canonical owned receive directory. */
    private final File root;
    /**
     * The only directory where createPartial makes files; commit refuses any staged file whose
     * parent is not exactly this directory.
     */
    private final File partialDirectory;

    /**
     * Supplies the rename step and the fallback notification, so the copy path can be exercised by
     * a rename that returns false.
     */
    private final Publisher publisher;

    /**
     * The default publisher uses File.renameTo and logs a warning each time the copy fallback is
     * taken.
     */
    OwnedStorage(File outputDirectory) throws IOException {
        this(outputDirectory, new Publisher() {
            @Override
            public boolean rename(File source, File destination) {
                return source.renameTo(destination);
            }

            @Override
            public void onCopyFallback() {
                Logger.getLogger(OwnedStorage.class.getName()).warning(
                        "Receive rename failed; using verified "
                                + "destination-filesystem staging");
            }
        });
    }

    /** Creates storage with a custom rename primitive. */
    OwnedStorage(File outputDirectory, Publisher publisher)
            throws IOException {
        if (outputDirectory == null) {
            throw new IllegalArgumentException("Owned receive directory required");
        }
        if (publisher == null) {
            throw new IllegalArgumentException("Publisher required");
        }
        this.publisher = publisher;
        // Resolving links here means later prefix and canonical comparisons use the real location;
        // a filesystem root has no parent and is refused.
        root = outputDirectory.getCanonicalFile();
        if (root.getParentFile() == null) {
            throw new IOException("Receive root must be a dedicated owned directory");
        }
        // The second isDirectory check accepts a directory that another process created between
        // the first check and mkdirs.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new IOException("Cannot create owned receive directory");
        }
        partialDirectory = new File(root, PARTIAL_DIRECTORY);
        ensureDirectory(partialDirectory);
    }

    /** Validates a relative POSIX destination path. */
    static void validateRelativePath(String relativePath) throws IOException {
        // Null, empty, or longer than 4096 UTF-8 bytes is refused.
        if (relativePath == null || relativePath.isEmpty()
                || relativePath.getBytes(StandardCharsets.UTF_8).length
                > 4096) {
            throw new IOException("Unsafe relative destination path");
        }
        // Absolute paths, backslashes and colons are refused, so only forward-slash relative paths
        // pass.
        if (relativePath.startsWith("/") || relativePath.indexOf('\\') >= 0
                || relativePath.indexOf(':') >= 0) {
            throw new IOException("Unsafe relative destination path");
        }
        for (int index = 0; index < relativePath.length(); index++) {
            if (relativePath.charAt(index) < 0x20
                    || relativePath.charAt(index) == 0x7F) {
                throw new IOException("Control character in destination path");
            }
        }
        // The limit of -1 keeps trailing empty strings, so "a/" becomes ["a", ""] and "a//b" holds
        // an empty segment; the loop below rejects both. More than 128 segments is refused.
        String[] segments = relativePath.split("/", -1);
        if (segments.length > 128 || PARTIAL_DIRECTORY.equals(segments[0])) {
            throw new IOException("Reserved or excessively nested destination path");
        }
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment)
                    || "..".equals(segment)
                    || PARTIAL_DIRECTORY.equals(segment)) {
                throw new IOException("Destination path traversal is prohibited");
            }
        }
    }

    File createPartial() throws IOException {
        ensureDirectory(partialDirectory);
        // createTempFile picks a fresh unique "receive-*.part" name, so concurrent receives never
        // share a staging file.
        File partial = File.createTempFile("receive-", ".part", partialDirectory);
        checkOwnedPath(partial);
        return partial;
    }

    /**
     * Publishes a fully verified isolated staging file into its sanitized
     * destination. If the rename is refused, the file is copied into an owned
     * staging file beside the destination, re-hashed and length checked, and
     * that copy is renamed into place.
     */
    File commit(
            File staged,
            String relativePath,
            byte[] endToEndHash,
            CopyCheck copyCheck
    ) throws IOException {
        validateRelativePath(relativePath);
        checkOwnedPath(staged);
        if (!staged.isFile() || !partialDirectory.equals(staged.getParentFile())) {
            throw new IOException("Receive publication requires an isolated owned partial");
        }
        // The staged length is captured once; the copy loop and the final check both compare
        // against this value.
        long expectedLength = staged.length();
        String[] parts = relativePath.split("/");
        File target = root;
        // Each parent directory is created one level at a time so ensureDirectory can check every
        // level for links before descending.
        for (int index = 0; index < parts.length - 1; index++) {
            target = new File(target, parts[index]);
            ensureDirectory(target);
        }
        // Reserving creates an empty file, so the chosen name cannot be taken by another receive
        // before the rename lands on it.
        target = reserve(target, parts[parts.length - 1]);
        try {
            // A throw from copyCheck before anything moves reaches the catch below, which removes
            // the reserved target and the staged file.
            copyCheck.check();
            checkOwnedPath(target);
            if (!publisher.rename(staged, target)) {
                // Copy and hash the source into a private file in the
                // destination's directory, then rename that verified copy.
                publisher.onCopyFallback();
                // Staging beside the target keeps the final rename inside the destination's
                // directory.
                File fallbackDirectory = new File(target.getParentFile(), PARTIAL_DIRECTORY);
                ensureDirectory(fallbackDirectory);
                File fallback = File.createTempFile("publish-", ".part", fallbackDirectory);
                checkOwnedPath(fallback);
                try {
                    MessageDigest digest = Protocol.digest();
                    byte[] buffer = new byte[65536];
                    long copied = 0L;
                    try (FileInputStream input = new FileInputStream(staged);
                         FileOutputStream output = new FileOutputStream(fallback)) {
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) break;
                            copyCheck.check();
                            // Stops if the source outgrew its captured length: with 100 expected
                            // bytes and 80 copied, a read of 30 exceeds the remaining 20 and
                            // throws.
                            if (read > expectedLength - copied) {
                                throw new IOException("Staged receive grew before publication");
                            }
                            output.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            copied += read;
                        }
                    }
                    copyCheck.check();
                    // Both the byte count and the digest must match; MessageDigest.isEqual
                    // compares the hashes without early exit.
                    if (copied != expectedLength || !MessageDigest.isEqual(
                            endToEndHash, digest.digest()
                    )) {
                        throw new IOException("Staged receive hash changed before persistence");
                    }
                    checkOwnedPath(fallback);
                    checkOwnedPath(target);
                    if (!publisher.rename(fallback, target)) {
                        throw new IOException("Cannot atomically publish verified receive staging file");
                    }
                } finally {
                    // After a successful rename nothing is left at the fallback path, so this only
                    // removes a copy that was never published.
                    deleteCreatedFile(fallback);
                }
            }
            checkOwnedPath(target);
            // Confirms the published file still has the expected length, whichever path published
            // it.
            if (!target.isFile() || target.length() != expectedLength) {
                throw new IOException("Published receive length changed");
            }
        } catch (Throwable exception) {
            deleteCreatedFile(target);
            deleteCreatedFile(staged);
            throw exception;
        }
        deleteCreatedFile(staged);
        return target;
    }

    /**
     * checkOwnedPath guarantees the path starts with the root plus a separator, so the substring
     * skips that separator: root /data/recv and file /data/recv/a/b.txt give "a/b.txt".
     */
    String relativePath(File file) throws IOException {
        checkOwnedPath(file);
        String absolute = file.getAbsolutePath();
        String prefix = root.getAbsolutePath();
        return absolute.substring(prefix.length() + 1).replace(File.separatorChar, '/');
    }

    /**
     * Best-effort removal of a file this storage created, provided it is still
     * inside the owned root and not reached through a link.
     */
    void deleteCreatedFile(File file) {
        try {
            checkOwnedPath(file);
            // Only regular files are removed; directories and missing paths are left alone.
            if (file.isFile()) file.delete();
        } catch (IOException ignored) {
            // Cleanup failure must never overwrite the transfer outcome.
        }
    }

    /**
     * Tries the name as given, then numbered variants up to 9999: "photo.jpg" becomes "photo
     * (1).jpg", while ".bashrc" has its dot at index 0 and becomes ".bashrc (1)".
     */
    private File reserve(File directory, String filename) throws IOException {
        int dot = filename.lastIndexOf('.');
        String base = dot > 0 ? filename.substring(0, dot) : filename;
        String suffix = dot > 0 ? filename.substring(dot) : "";
        for (int index = 0; index < 10000; index++) {
            String name = index == 0 ? filename : base + " (" + index + ")" + suffix;
            File candidate = new File(directory, name);
            checkOwnedPath(candidate);
            if (candidate.createNewFile()) return candidate;
        }
        throw new IOException("Cannot reserve a unique destination filename");
    }

    private void ensureDirectory(File directory) throws IOException {
        checkOwnedPath(directory);
        // mkdir creates only one level, and the check before and after catches a link put in place
        // of the directory.
        if (!directory.isDirectory() && !directory.mkdir() && !directory.isDirectory()) {
            throw new IOException("Cannot create an owned receive subdirectory");
        }
        checkOwnedPath(directory);
    }

    private void checkOwnedPath(File candidate) throws IOException {
        String rootPath = root.getAbsolutePath();
        String path = candidate.getAbsolutePath();
        // Appending the separator stops a sibling such as /data/recv2 from passing as inside
        // /data/recv; a canonical form that differs from the absolute form means a link or a "."
        // or ".." segment.
        if (!path.startsWith(rootPath + File.separator)
                || !candidate.getCanonicalFile().equals(candidate.getAbsoluteFile())) {
            throw new IOException("Receive destination escapes its owned root or contains a link");
        }
        // Also rejects the whole operation if the root itself is gone or has been swapped for a
        // link since construction.
        if (!root.isDirectory() || !root.getCanonicalFile().equals(root.getAbsoluteFile())) {
            throw new IOException("Owned receive root changed during transfer");
        }
    }

    /** Abstracts the rename primitive used for publication. */
    interface Publisher {
        /**
         * Returns false rather than throwing when the move is refused, which makes commit fall
         * back to the verified copy.
         */
        boolean rename(File source, File destination);

        /**
         * Called when the direct rename fails and a verified copy is published
         * instead.
         */
        void onCopyFallback();
    }

    /** Lets callers abort publication by throwing. */
    interface CopyCheck {
        /**
         * Called before publication and after every chunk copied; throwing aborts and undoes the
         * commit.
         */
        void check() throws IOException;
    }

}
