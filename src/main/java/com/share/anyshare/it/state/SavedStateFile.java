package com.share.anyshare.it.state;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Owner-private state files addressed by opaque tokens.
 *
 * <p>Files are published only by a rename from a temporary file. The temporary
 * suffix is part of this store's namespace, so orphaned incomplete files are
 * recognized and pruned like final ones.
 */
public final class SavedStateFile {
    /**
     * Exactly 36 hex digits or hyphens, then ".bin", which is the form newToken produces. Slashes
     * and dots are excluded, so a valid token always names a file directly inside the directory.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "[0-9a-fA-F-]{36}\\.bin"
    );
    private static final int BUFFER_BYTES = 64 * 1024;
    /** Seven days in milliseconds. */
    public static final long RESTORE_WINDOW_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Maps an absolute path to its count of open retain calls. Only access it while holding its
     * own monitor. Pruning skips any path that is present.
     */
    private static final Map<String, Integer> RETAINED = new HashMap<>();

    /** Writes a complete private-state record to a fresh stream. */
    public interface Writer {
        void write(OutputStream output) throws IOException;
    }

    /** Reads exactly the stored private-state record. */
    public interface Reader<T> {
        T read(InputStream input) throws IOException;
    }

    private SavedStateFile() {
    }

    /** Creates an opaque random state reference. */
    public static String newToken() {
        return UUID.randomUUID() + ".bin";
    }

    /** Returns whether a token is the only accepted reference shape. */
    public static boolean isValidToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    /**
     * Protects an existing final or temporary file from pruning for the
     * lifetime of a publication or read operation.
     */
    public static void retain(File directory, String token) {
        if (!isValidToken(token)) {
            return;
        }
        String path = new File(directory, token).getAbsolutePath();
        synchronized (RETAINED) {
            Integer count = RETAINED.get(path);
            // Counts nest, so an overlapping publish and read of one token stay protected until
            // the last release.
            RETAINED.put(path, count == null ? 1 : count + 1);
        }
    }

    /** Releases one reference taken by {@link #retain(File, String)}. */
    public static void release(File directory, String token) {
        if (!isValidToken(token)) {
            return;
        }
        String path = new File(directory, token).getAbsolutePath();
        synchronized (RETAINED) {
            Integer count = RETAINED.get(path);
            // A release with no matching retain is ignored, so the count never goes below one.
            if (count == null) {
                return;
            }
            if (count == 1) {
                RETAINED.remove(path);
            } else {
                RETAINED.put(path, count - 1);
            }
        }
    }

    /**
     * Writes and publishes one state file. Any attempt leaves no same-token
     * temporary file behind and returns false on failure, so callers can treat
     * persistence as best-effort.
     */
    public static boolean publish(
            File directory,
            String token,
            Writer writer
    ) {
        if (!isValidToken(token)) {
            return false;
        }
        File target = new File(directory, token);
        File temporary = new File(directory, token + ".tmp");
        // Taken before the temporary file exists, so a concurrent prune cannot remove it
        // mid-write. Prune maps ".tmp" names back to this same key.
        retain(directory, token);
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }
            try (BufferedOutputStream output = new BufferedOutputStream(
                    new FileOutputStream(temporary), BUFFER_BYTES
            )) {
                writer.write(output);
                output.flush();
            }
            // After a successful rename the temporary name no longer exists, so the delete in
            // finally only cleans up failed attempts.
            return temporary.renameTo(target);
        } catch (IOException | SecurityException exception) {
            return false;
        } finally {
            deleteFile(temporary);
            release(directory, token);
        }
    }

    /** Reads a stored record; an invalid token or unreadable file throws. */
    public static <T> T read(
            File directory,
            String token,
            Reader<T> reader
    ) throws IOException {
        if (!isValidToken(token)) {
            throw new IOException("Invalid saved-state token");
        }
        // Retained before opening, so pruning skips the file for the whole read.
        retain(directory, token);
        try (BufferedInputStream input = new BufferedInputStream(
                new FileInputStream(new File(directory, token)), BUFFER_BYTES
        )) {
            return reader.read(input);
        } finally {
            release(directory, token);
        }
    }

    /**
     * Best-effort exact removal of a validated reference and its temporary file.
     */
    public static void delete(File directory, String token) {
        if (!isValidToken(token)) {
            return;
        }
        deleteFile(new File(directory, token));
        deleteFile(new File(directory, token + ".tmp"));
    }

    /** Best-effort file removal that never propagates a filesystem denial. */
    private static boolean deleteFile(File file) {
        try {
            return file.delete();
        } catch (SecurityException exception) {
            return false;
        }
    }

    /**
     * Removes unreferenced final and temporary files last modified more than
     * {@code maximumAgeMs} ago. Returns the number removed, or 0 if access is
     * denied.
     */
    public static int pruneOlderThan(File directory, long maximumAgeMs) {
        int removed = 0;
        try {
            File[] files = directory.listFiles();
            // A null listing means the directory is missing or unreadable. A negative age deletes
            // nothing.
            if (files == null || maximumAgeMs < 0) {
                return 0;
            }
            // With RESTORE_WINDOW_MS, 604,800,000 ms, only files modified before now minus seven
            // days qualify.
            long threshold = System.currentTimeMillis() - maximumAgeMs;
            for (File file : files) {
                String name = file.getName();
                // A temporary file is checked against the same token and retention key as its
                // final file.
                if (name.endsWith(".tmp")) {
                    name = name.substring(0, name.length() - 4);
                }
                if (!isValidToken(name)) {
                    continue;
                }
                // The check and the delete share the lock, so no retain can land between them.
                synchronized (RETAINED) {
                    if (RETAINED.containsKey(
                            new File(directory, name).getAbsolutePath()
                    )) {
                        continue;
                    }
                    long modified = file.lastModified();
                    // A lastModified of 0 means the time is unknown, so the file is kept.
                    // Directories with token names are never removed.
                    if (file.isFile() && modified > 0 && modified < threshold
                            && deleteFile(file)) {
                        removed++;
                    }
                }
            }
        } catch (SecurityException ignored) {
            return 0;
        }
        return removed;
    }
}
