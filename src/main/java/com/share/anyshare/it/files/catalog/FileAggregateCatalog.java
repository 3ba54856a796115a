/*
 * Supplies the parts of a file query for each category (projection, selection with ? placeholders,
 * arguments and sort order) and repeats the same tests in memory on rows read back. For the
 * extension-based categories it then sorts qualifying values into titled type groups in a fixed
 * order. For LARGE it groups nothing and orders by size instead. Accessors return clones or
 * unmodifiable lists, so callers cannot change the shared tables.
 */
package com.share.anyshare.it.files.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Query and grouping policy for file categories and large-file aggregation. */
public final class FileAggregateCatalog {
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; LARGE includes this size.
     */
    public static final long LARGE_MIN_BYTES = 50L * 1024L * 1024L;
    /**
     * Upper bound for the size range; in practice it leaves the range open-ended.
     */
    public static final long LARGE_MAX_BYTES = Long.MAX_VALUE;

    public enum Category { DOCUMENTS, EBOOKS, ARCHIVES, LARGE }

    public static final class MediaRow {
        public final String path;
        public final long indexedSize;
        public final long actualSize;
        public final boolean exists;
        public final boolean directory;
        public MediaRow(String path, long indexedSize, long actualSize, boolean exists, boolean directory) {
            this.path = path;
            this.indexedSize = indexedSize;
            this.actualSize = actualSize;
            this.exists = exists;
            this.directory = directory;
        }
    }

    public static final class TypeGroup<T> {
        public final String title;
        public final List<T> entries;
        private TypeGroup(String title, List<T> entries) {
            this.title = title;
            this.entries = Collections.unmodifiableList(entries);
        }
    }

    private static final String[] DOCUMENT_EXTENSIONS = {"xls", "doc", "docx", "ppt", "pptx", "xlsx"};
    private static final String[] EBOOK_EXTENSIONS = {"txt", "pdf", "mobi", "epub", "umd", "ebk", "chm"};
    private static final String[] ARCHIVE_EXTENSIONS = {"zip", "rar", "iso", "7z"};
    private static final String[] PROJECTION = {"_display_name", "_data", "_size", "mime_type"};
    private static final List<String> EBOOK_GROUP_ORDER = Collections.unmodifiableList(Arrays.asList(
            "TXT", "PDF", "MOBI", "EPUB", "UMD", "EBK", "CHM"));
    private static final List<String> DOCUMENT_GROUP_ORDER = Collections.unmodifiableList(Arrays.asList(
            "WORD", "EXCEL", "PPT"));
    private static final List<String> ARCHIVE_GROUP_ORDER = Collections.unmodifiableList(Arrays.asList(
            "ZIP", "RAR", "7Z", "ISO"));

    private FileAggregateCatalog() {}

    public static String[] projection() { return PROJECTION.clone(); }

    public static String[] extensions(Category category) {
        return switch (category) {
            case DOCUMENTS -> DOCUMENT_EXTENSIONS.clone();
            case EBOOKS -> EBOOK_EXTENSIONS.clone();
            case ARCHIVES -> ARCHIVE_EXTENSIONS.clone();
            case LARGE -> new String[0];
        };
    }

    public static String selection(Category category) {
        // The two placeholders take LARGE_MIN_BYTES and LARGE_MAX_BYTES from selectionArgs, in
        // that order.
        if (category == Category.LARGE) return "_size between ? and ?";
        StringBuilder result = new StringBuilder();
        // One "_data like ?" per extension, joined by " or ": DOCUMENTS has six extensions, so six
        // clauses and six arguments.
        for (String extension : extensions(category)) {
            if (result.length() != 0) result.append(" or ");
            result.append("_data like ?");
        }
        return result.toString();
    }

    public static String[] selectionArgs(Category category) {
        if (category == Category.LARGE) {
            return new String[] {
                    Long.toString(LARGE_MIN_BYTES),
                    Long.toString(LARGE_MAX_BYTES)
            };
        }
        String[] extensions = extensions(category);
        String[] result = new String[extensions.length];
        for (int index = 0; index < extensions.length; ++index) {
            // Each argument matches a path ending in a dot and the extension, for example "%.pdf".
            result[index] = "%." + extensions[index];
        }
        return result;
    }

    public static String sortOrder(Category category) {
        return category == Category.LARGE ? "_size desc" : "date_modified desc";
    }

    /**
     * In-memory counterpart of selection: the lowercased extension after the last dot must equal a
     * category extension, or for LARGE the indexed size must lie in the range.
     */
    public static boolean matchesIndexedQuery(Category category, String path, long indexedSize) {
        if (category == Category.LARGE) {
            return indexedSize >= LARGE_MIN_BYTES && indexedSize <= LARGE_MAX_BYTES;
        }
        String extension = extension(path);
        for (String candidate : extensions(category)) {
            if (candidate.equals(extension)) return true;
        }
        return false;
    }

    public static boolean passesActualFilter(MediaRow row) {
        // Checks the file as found on disk rather than as indexed: it must exist, be non-directory
        // and not have size zero.
        return row != null && row.exists && row.actualSize != 0L && !row.directory;
    }

    public static boolean qualifies(Category category, MediaRow row) {
        return row != null && matchesIndexedQuery(category, row.path, row.indexedSize)
                && passesActualFilter(row);
    }

    public static List<String> typeOrder(Category category) {
        return switch (category) {
            case DOCUMENTS -> DOCUMENT_GROUP_ORDER;
            case EBOOKS -> EBOOK_GROUP_ORDER;
            case ARCHIVES -> ARCHIVE_GROUP_ORDER;
            case LARGE -> Collections.emptyList();
        };
    }

    /**
     * Unknown extensions map to "", which matches no group title, so such entries are left out of
     * every group.
     */
    public static String type(String fileName) {
        return switch (extension(fileName)) {
            case "doc", "docx" -> "WORD";
            case "xls", "xlsx" -> "EXCEL";
            case "ppt", "pptx" -> "PPT";
            case "txt" -> "TXT";
            case "pdf" -> "PDF";
            case "mobi" -> "MOBI";
            case "epub" -> "EPUB";
            case "umd" -> "UMD";
            case "ebk" -> "EBK";
            case "chm" -> "CHM";
            case "zip" -> "ZIP";
            case "rar" -> "RAR";
            case "7z" -> "7Z";
            case "iso" -> "ISO";
            default -> "";
        };
    }

    /**
     * Walks titles in typeOrder and collects each entry whose type matches, so an entry lands in
     * at most one group, and entries whose type is not listed for the category are dropped (a
     * ".zip" under DOCUMENTS is excluded). Groups with no entries are omitted.
     */
    public static <T> List<TypeGroup<T>> groups(
            Category category, List<T> values, Function<T, String> fileName) {
        List<TypeGroup<T>> result = new ArrayList<>();
        // LARGE has no type groups; orderLarge is its ordering.
        if (category == Category.LARGE) return result;
        for (String title : typeOrder(category)) {
            List<T> matches = new ArrayList<>();
            for (T entry : values) {
                if (title.equals(type(fileName.apply(entry)))) matches.add(entry);
            }
            if (matches.isEmpty()) continue;
            // compareNames puts a name before any longer name it prefixes, so "ab" comes before
            // "abc".
            Collections.sort(matches, (left, right) -> compareNames(fileName.apply(left), fileName.apply(right)));
            result.add(new TypeGroup<>(title, matches));
        }
        return result;
    }

    public static <T> List<T> orderGrouped(
            Category category, List<T> values, Function<T, String> fileName) {
        List<T> result = new ArrayList<>();
        for (TypeGroup<T> group : groups(category, values, fileName)) {
            result.addAll(group.entries);
        }
        return result;
    }

    public static <T> List<T> orderLarge(List<T> values, Function<T, Long> actualSize) {
        ArrayList<T> result = new ArrayList<>(values);
        // Arguments are swapped for descending size; Collections.sort is stable, so equal sizes
        // keep their input order.
        Collections.sort(result, (left, right) ->
                Long.compare(actualSize.apply(right), actualSize.apply(left)));
        return result;
    }

    /**
     * Case-insensitive char-by-char comparison over the shorter length. null counts as "",
     * and on a shared prefix the shorter name sorts first.
     */
    public static int compareNames(String left, String right) {
        String leftLower = left == null ? "" : left.toLowerCase(Locale.ROOT);
        String rightLower = right == null ? "" : right.toLowerCase(Locale.ROOT);
        int limit = Math.min(leftLower.length(), rightLower.length());
        for (int index = 0; index < limit; ++index) {
            char leftChar = leftLower.charAt(index);
            char rightChar = rightLower.charAt(index);
            if (leftChar != rightChar) return leftChar < rightChar ? -1 : 1;
        }
        // All compared characters matched, so the shorter name sorts first and equal names compare
        // as 0.
        return Integer.compare(leftLower.length(), rightLower.length());
    }

    private static String extension(String path) {
        if (path == null) return "";
        // Looks only at the last path segment, treating both slash kinds as separators: "/a.b/c"
        // gives name "c" and so no extension.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = slash < 0 ? path : path.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // A name without a dot, or ending in one such as "file.", yields ""; otherwise the suffix
        // is lowercased, so "x.tar.GZ" gives "gz".
        return dot < 0 || dot == name.length() - 1
                ? ""
                : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
