/*
 * Decides which transfer records appear in a history view and derives the per-record values that
 * view needs. matches is the core test. The UNFINISHED category shows failed or cancelled
 * receives. Every other category shows completed records of the chosen direction whose file still
 * exists and whose display name fits the category's extensions. visible runs that test over a
 * list, probing the file system once per record through pathExists, and totalBytes sums sizes with
 * saturation.
 */
package com.share.anyshare.it.history;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HistoryFilter {
    private HistoryFilter() {
    }

    /**
     * Maps to the direction string stored on a record; fromRecordValue treats anything other than
     * SEND, including null, as RECEIVE.
     */
    public enum Direction {
        RECEIVE("RECEIVE"),
        SEND("SEND");

        public final String recordValue;

        Direction(String recordValue) {
            this.recordValue = recordValue;
        }

        public static Direction fromRecordValue(String value) {
            return "SEND".equals(value) ? SEND : RECEIVE;
        }
    }

    /**
     * index is the number used to look a category up, and fromIndex falls back to ALL for an
     * unknown index. UNFINISHED is the one category without direction support, in line with
     * matches, which ignores direction for it.
     */
    public enum Category {
        UNFINISHED(0, false),
        ALL(1, true),
        APPS(2, true),
        VIDEOS(3, true),
        SONGS(4, true),
        PHOTOS(5, true),
        DOCUMENTS(6, true);

        public final int index;
        public final boolean supportsDirection;

        Category(int index, boolean supportsDirection) {
            this.index = index;
            this.supportsDirection = supportsDirection;
        }

        public static Category fromIndex(int index) {
            for (Category category : values()) {
                if (category.index == index) return category;
            }
            return ALL;
        }
    }

    public static boolean matches(
            TransferRecord record, Category category, Direction direction, boolean pathExists) {
        if (record == null || category == null || direction == null) return false;
        if (category == Category.UNFINISHED) {
            // An unfinished receive is kept even when its file is gone, as long as it had started,
            // meaning startedAtMs is above zero.
            return "RECEIVE".equals(record.direction)
                    && isUnfinished(record.status)
                    && (pathExists || record.startedAtMs > 0L);
        }
        // Outside UNFINISHED, a record must match the chosen direction, have its file present and
        // be COMPLETED before its name is checked against the category.
        if (!direction.recordValue.equals(record.direction)) return false;
        if (!pathExists) return false;
        if (!"COMPLETED".equals(record.status)) return false;
        return matchesCategoryFileType(category, displayName(record));
    }

    /**
     * A blank path counts as missing, and a SecurityException from the existence probe is treated
     * as missing rather than propagated.
     */
    public static boolean pathExists(TransferRecord record) {
        String path = path(record);
        if (path.isEmpty()) return false;
        try {
            return new File(path).exists();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Only actualPath is used; a null or whitespace-only value yields the empty string, never
     * null.
     */
    public static String path(TransferRecord record) {
        if (record == null) return "";
        if (record.actualPath != null && !record.actualPath.trim().isEmpty()) {
            return record.actualPath;
        }
        return "";
    }

    /**
     * Prefers actualRelativePath, then relativePath, then itemId, and keeps only the last segment
     * after either '/' or the platform separator; for example a/b/clip.mp4 gives clip.mp4.
     */
    public static String displayName(TransferRecord record) {
        if (record == null) return "";
        String source = record.actualRelativePath;
        if (source == null || source.trim().isEmpty()) source = record.relativePath;
        if (source == null || source.trim().isEmpty()) {
            return record.itemId == null ? "" : record.itemId;
        }
        int slash = Math.max(source.lastIndexOf('/'), source.lastIndexOf(File.separatorChar));
        return slash < 0 ? source : source.substring(slash + 1);
    }

    public static long totalBytes(Iterable<TransferRecord> records) {
        long total = 0L;
        for (TransferRecord record : records) {
            if (record == null) continue;
            // Negative sizes count as zero, and the sum saturates at Long.MAX_VALUE instead of
            // wrapping.
            long size = Math.max(0L, record.sizeBytes);
            total = total > Long.MAX_VALUE - size ? Long.MAX_VALUE : total + size;
        }
        return total;
    }

    public static List<TransferRecord> visible(
            Iterable<TransferRecord> records, Category category, Direction direction) {
        List<TransferRecord> visible = new ArrayList<>();
        // A null input gives an empty list; otherwise input order is kept.
        if (records == null) return visible;
        for (TransferRecord record : records) {
            if (matches(record, category, direction, pathExists(record))) visible.add(record);
        }
        return visible;
    }

    private static boolean isUnfinished(String status) {
        return "FAILED".equals(status)
                || "CANCELLED".equals(status);
    }

    private static boolean matchesCategoryFileType(Category category, String displayName) {
        if (category == Category.ALL) return true;
        // Lower-casing with the root locale makes extension checks case-insensitive, so Clip.MP4
        // counts as a video.
        String name = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        switch (category) {
            case APPS:
                return name.endsWith(".apk");
            case VIDEOS:
                return name.matches(".*\\.(mp4|mkv|webm|3gp|avi|mov|m4v)$");
            case SONGS:
                return name.matches(".*\\.(mp3|m4a|aac|wav|flac|ogg|opus|amr)$");
            case PHOTOS:
                return name.matches(".*\\.(jpg|jpeg|png|webp|gif|bmp|heic|heif)$");
            case DOCUMENTS:
                // Documents are whatever matches none of the other groups, including names with no
                // extension at all.
                return !name.endsWith(".apk")
                        && !name.matches(".*\\.(mp4|mkv|webm|3gp|avi|mov|m4v)$")
                        && !name.matches(".*\\.(mp3|m4a|aac|wav|flac|ogg|opus|amr)$")
                        && !name.matches(".*\\.(jpg|jpeg|png|webp|gif|bmp|heic|heif)$");
            default:
                return false;
        }
    }
}
