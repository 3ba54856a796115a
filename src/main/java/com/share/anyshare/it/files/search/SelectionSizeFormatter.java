/*
 * Formats a byte count in 1024-based units: whole bytes, truncated whole KB, MB to one decimal and
 * GB to two. For example, 1536 gives "1 KB" and 1572864 gives "1.5 MB". Locale.ENGLISH fixes the
 * decimal point.
 */
package com.share.anyshare.it.files.search;

import java.util.Locale;

public final class SelectionSizeFormatter {
    private SelectionSizeFormatter() {}

    public static String format(long bytes) {
        if (bytes < 1024L) return String.format(Locale.ENGLISH, "%d B", bytes);
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ENGLISH, "%d KB", (long) (bytes * 1f / 1024f));
        }
        if (bytes < 1024L * 1024L * 1024L) {
            return String.format(
                    Locale.ENGLISH,
                    "%.1f MB",
                    bytes * 1f / 1024f / 1024f
            );
        }
        return String.format(
                Locale.ENGLISH,
                "%.2f GB",
                bytes * 1f / 1024f / 1024f / 1024f
        );
    }
}
