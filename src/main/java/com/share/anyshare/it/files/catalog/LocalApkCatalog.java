/*
 * Decides whether a parsed APK file is listed and orders the listed files by file name. Names that
 * do not start with an ASCII letter come first, then ASCII-letter names, and each block is sorted
 * case-insensitively with a prefix sorting before longer names.
 */
package com.share.anyshare.it.files.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Local APK file qualification and fixed ordering policy. */
public final class LocalApkCatalog {
    private LocalApkCatalog() {}

    public static boolean qualifies(boolean archiveParsed, CharSequence label,
            boolean exists, long length) {
        // All four conditions must hold: the archive parsed, a non-empty label, the file exists
        // and its length is not zero.
        return archiveParsed && label != null && label.length() != 0
                && exists && length != 0L;
    }

    public static <T> List<T> order(List<T> apks, Function<T, String> fileName) {
        List<T> preferred = new ArrayList<>();
        List<T> last = new ArrayList<>();
        for (T item : apks) {
            // Null or empty names land in the front block, along with names starting with a digit
            // or non-ASCII character; "9app.apk" therefore precedes "alpha.apk".
            if (startsWithAsciiLetter(fileName.apply(item))) last.add(item);
            else preferred.add(item);
        }
        // Both blocks use the same comparator and are sorted separately, so no name from the
        // second block ever precedes one from the first.
        Collections.sort(preferred, (left, right) ->
                compareNames(fileName.apply(left), fileName.apply(right)));
        Collections.sort(last, (left, right) ->
                compareNames(fileName.apply(left), fileName.apply(right)));
        List<T> result = new ArrayList<>(preferred);
        result.addAll(last);
        return result;
    }

    private static boolean startsWithAsciiLetter(String name) {
        if (name == null || name.length() == 0) return false;
        char first = name.charAt(0);
        return first >= 'A' && first <= 'Z' || first >= 'a' && first <= 'z';
    }

    /**
     * Compares over the shorter length, then a name that prefixes another sorts first, so "app"
     * comes before "app2".
     */
    private static int compareNames(String left, String right) {
        // Null names compare as "", so they sort first within their block.
        String leftLabel = left == null ? "" : left.toLowerCase(Locale.ROOT);
        String rightLabel = right == null ? "" : right.toLowerCase(Locale.ROOT);
        int limit = Math.min(leftLabel.length(), rightLabel.length());
        for (int index = 0; index < limit; ++index) {
            char leftChar = leftLabel.charAt(index);
            char rightChar = rightLabel.charAt(index);
            if (leftChar != rightChar) return leftChar < rightChar ? -1 : 1;
        }
        return Integer.compare(leftLabel.length(), rightLabel.length());
    }
}
