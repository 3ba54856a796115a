/*
 * Sums the byte sizes of regular files under a directory, following links only while their
 * canonical targets stay inside the starting directory. The public method canonicalizes the root,
 * and the recursion shares two sets. One holds the canonical directories on the current descent
 * path, which stops loops. The other holds canonical files already counted, so a file reached by
 * two paths counts once. A null root, an unreadable root or a failure gives 0, and totals saturate
 * at Long.MAX_VALUE.
 */
package com.share.anyshare.it.files;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class DirectorySelectionSize {
    private DirectorySelectionSize() {
    }

    public static long bytes(File directory) {
        if (directory == null) {
            return 0;
        }
        try {
            // The canonical root is also the bound that isWithin checks each child against, so the
            // walk and the bound use the same resolved path.
            File root = directory.getCanonicalFile();
            if (!root.isDirectory() || !root.canRead()) {
                return 0;
            }
            return sum(root, root, new HashSet<>(), new HashSet<>());
        } catch (IOException | SecurityException error) {
            return 0;
        }
    }

    private static long sum(File root, File directory, Set<String> directories, Set<String> files) {
        String directoryPath;
        try {
            directoryPath = directory.getCanonicalPath();
        } catch (IOException | SecurityException error) {
            return 0;
        }
        // A directory already on the descent path means a link leads back to an ancestor, and
        // descending again would never end.
        if (!directories.add(directoryPath)) {
            return 0;
        }
        File[] children = null;
        try {
            children = directory.listFiles();
        } catch (SecurityException ignored) {
        }
        if (children == null) {
            // An unlistable directory counts as 0 and leaves the path set, the same as a finished
            // one.
            directories.remove(directoryPath);
            return 0;
        }

        long total = 0;
        for (File child : children) {
            if (Thread.currentThread().isInterrupted()) {
                // An interrupt stops the loop early, and the partial total so far is returned.
                break;
            }
            String childPath;
            try {
                childPath = child.getCanonicalPath();
            } catch (IOException | SecurityException error) {
                continue;
            }
            // The separator matters: with root /a/b, a child resolving to /a/bc fails both tests
            // and is skipped.
            if (!isWithin(root, childPath)) {
                continue;
            }
            try {
                if (child.isDirectory()) {
                    total = add(total, sum(root, child, directories, files));
                } else if (child.isFile() && files.add(childPath)) {
                    total = add(total, Math.max(0, child.length()));
                }
            } catch (SecurityException ignored) {
            }
        }
        directories.remove(directoryPath);
        return total;
    }

    private static boolean isWithin(File root, String canonicalPath) {
        String rootPath = root.getPath();
        return canonicalPath.equals(rootPath) || canonicalPath.startsWith(rootPath + File.separator);
    }

    private static long add(long left, long right) {
        // Saturates instead of wrapping: left = MAX-5 and right = 10 gives MAX-left = 5 < 10, so
        // the result is Long.MAX_VALUE.
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }
}
