/*
 * Turns a byte count into decimal-unit text: format joins a number and a unit that both come from
 * the same power-of-1000 exponent, and a count of zero or less prints "0 B".
 */
package com.share.anyshare.it.settings;

import java.text.DecimalFormat;

public final class SettingsValueFormatter {
    private static final double BASE = 1000D;
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private SettingsValueFormatter() {
    }

    public static String format(long bytes) {
        if (bytes <= 0L) {
            return "0 B";
        }
        return value(bytes) + " " + unit(bytes);
    }

    /**
     * Divides by 1000 raised to the exponent and formats with grouping and at most one decimal,
     * using the default locale's symbols.
     */
    public static String value(long bytes) {
        int exponent = exponent(bytes);
        return new DecimalFormat("#,##0.#")
                .format(bytes / Math.pow(BASE, exponent));
    }

    public static String unit(long bytes) {
        return UNITS[exponent(bytes)];
    }

    /**
     * Example: 1,536,000 bytes gives log10 of about 6.19, and divided by 3 that is 2.06, so the
     * exponent is 2 and the text is "1.5 MB". Values at or above 1000^4 stay in TB.
     */
    private static int exponent(long bytes) {
        if (bytes <= 0L) {
            return 0;
        }
        int exponent = (int) (Math.log10(bytes) / Math.log10(BASE));
        return Math.min(exponent, UNITS.length - 1);
    }
}
