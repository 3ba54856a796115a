/*
 * Keeps downloads inside one receive directory. Each download is staged into a hidden temporary
 * file there and is then either published under its requested name or a numbered variant, or
 * discarded. Each of stage, publish and discard first checks that the directory still has the same
 * canonical path and is still a directory. publish and discard also require the staged file to be
 * its own canonical path, so a path replaced by a link fails instead of being followed.
 */
package com.share.anyshare.it.shareit;

import java.io.File;
import java.io.IOException;

/** Owns a dedicated receive directory and provides non-overwriting exclusive publishes. */
final class ShareitFileStore {
    private final File directory;

    ShareitFileStore(File target) throws IOException {
        if (target == null) throw new IOException("Receive directory required");
        directory = directFile(target);
        // mkdirs can return false when the directory appeared concurrently, so isDirectory is
        // checked once more.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create receive directory");
        }
    }

    /** Resolves the file under its canonical parent and rejects it if it is itself a link. */
    static File directFile(File target) throws IOException {
        File absolute = target.getAbsoluteFile();
        File parent = absolute.getParentFile();
        if (parent == null) throw new IOException("Expected a file or dedicated directory");
        // Only the parent is canonicalized, so comparing with the target's full canonical form
        // fails exactly when the last component is itself a link.
        File directFile = new File(parent.getCanonicalFile(), target.getName());
        if (!directFile.equals(target.getCanonicalFile())) {
            throw new IOException("Unexpected file link");
        }
        return directFile;
    }

    /** Rejects names that are not a single plain filename. */
    static void checkFilename(String name) throws IOException {
        ShareitFileHttp.validateText(name, 240);
        // validateText caps the name at 240 UTF-8 bytes; separators, a colon, "." and ".." are
        // refused so the name stays a single entry in this directory.
        if (".".equals(name) || "..".equals(name) || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
            throw new IOException("Expected a single destination filename");
        }
    }

    File stage() throws IOException {
        checkDirectory();
        return File.createTempFile(".shareit-", ".part", directory);
    }

    File publish(File temporary, String name) throws IOException {
        checkDirectory();
        if (!temporary.equals(temporary.getCanonicalFile()) || !temporary.isFile()) {
            throw new IOException("Download staging file changed");
        }
        int dot = name.lastIndexOf('.');
        // The extension starts at the last dot, but a leading dot does not count, so ".profile"
        // has no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // createNewFile claims a free name atomically before renameTo moves the staged data onto
        // it; "photo.jpg" is tried first, then "photo (1).jpg" up to "photo (999).jpg".
        for (int attempt = 0; attempt < 1000; attempt++) {
            String candidate = attempt == 0 ? name : base + " (" + attempt + ')' + extension;
            File destination = new File(directory, candidate);
            if (!destination.createNewFile()) continue;
            if (!temporary.renameTo(destination)) {
                // The claimed empty placeholder is removed so a failed publish leaves no stray
                // file.
                discard(destination);
                throw new IOException("Cannot publish downloaded file");
            }
            return destination;
        }
        throw new IOException("Too many destination filename collisions");
    }

    void discard(File temporary) throws IOException {
        checkDirectory();
        if (!temporary.equals(temporary.getCanonicalFile())
                || !temporary.delete() && temporary.exists()) {
            throw new IOException("Cannot remove download staging file");
        }
    }

    private void checkDirectory() throws IOException {
        if (!directory.equals(directory.getCanonicalFile()) || !directory.isDirectory()) {
            throw new IOException("Receive directory changed");
        }
    }
}
