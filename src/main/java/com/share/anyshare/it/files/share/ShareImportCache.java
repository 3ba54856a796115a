/*
 * Deletes stale import directories under a cache root while protecting those still in use. retain
 * and release keep a process-wide set of protected directories under the same class lock that
 * prune holds, so a directory cannot be retained partway through a pass. prune checks only the
 * root's direct children and deletes each old one bottom-up through deleteOwned. One deletion
 * budget is shared across the whole pass, and the pass stops early on interruption, on an
 * exhausted budget or on an I/O error.
 */
package com.share.anyshare.it.files.share;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

final class ShareImportCache {
    /**
     * Each removal attempt in deleteOwned uses one unit, whether or not it succeeds, so a larger
     * tree is finished over later passes.
     */
    private static final int MAX_DELETIONS_PER_PASS = 4096;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    static final long RECOVERY_WINDOW_MS = 24L * 60L * 60L * 1000L;

    private static final Set<File> retained = new HashSet<>();

    private ShareImportCache() {
    }

    static synchronized void retain(File directory) {
        try {
            retained.add(directory.getCanonicalFile());
        } catch (IOException ignored) {
            retained.add(directory.getAbsoluteFile());
        }
    }

    /**
     * Both forms are removed because retain may have stored either one.
     */
    static synchronized void release(File directory) {
        if (directory == null) {
            return;
        }
        try {
            retained.remove(directory.getCanonicalFile());
        } catch (IOException ignored) {
            // Release is best-effort; the absolute form is removed below as well.
        }
        retained.remove(directory.getAbsoluteFile());
    }

    static synchronized void prune(File cacheDirectory, long nowMillis) {
        try {
            File root = cacheDirectory.getCanonicalFile();
            File[] children = root.listFiles();
            if (children == null) {
                return;
            }
            // A one-element array, so every recursive deleteOwned call decrements the same
            // counter.
            int[] budget = new int[]{MAX_DELETIONS_PER_PASS};
            for (File child : children) {
                if (Thread.currentThread().isInterrupted() || budget[0] <= 0) {
                    return;
                }
                File canonical = child.getCanonicalFile();
                if (!canonical.equals(child)
                        || !root.equals(canonical.getParentFile())
                        || !canonical.isDirectory()
                        || retained.contains(canonical)) {
                    // Only own direct, non-symbolic children are eligible.
                    continue;
                }
                long modified = canonical.lastModified();
                // A directory modified at 10:00 is skipped by a pass at 09:59 the next day and is
                // eligible from 10:00 on; a zero or future timestamp never qualifies.
                if (modified > 0L
                        && nowMillis > modified
                        && nowMillis - modified >= RECOVERY_WINDOW_MS) {
                    deleteOwned(canonical, budget);
                }
            }
        } catch (IOException | SecurityException ignored) {
            // Cleanup is best-effort; a failure ends the current pass.
        }
    }

    private static void deleteOwned(File file, int[] budget) throws IOException {
        if (Thread.currentThread().isInterrupted() || budget[0] <= 0) {
            return;
        }
        // Symbolic links are deleted themselves, never followed.
        if (file.equals(file.getCanonicalFile()) && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (Thread.currentThread().isInterrupted() || budget[0] <= 0) {
                    return;
                }
                deleteOwned(child, budget);
            }
        }
        if (budget[0] <= 0 || Thread.currentThread().isInterrupted()) {
            return;
        }
        // Children come first, so a directory is removed only after its contents; if the budget
        // ends partway through, the parent is left for a later pass.
        budget[0]--;
        file.delete();
    }
}
