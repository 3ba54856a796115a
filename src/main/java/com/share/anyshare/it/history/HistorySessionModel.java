/*
 * Groups completed transfer records into per-day sessions for the history screens, one session per
 * day and direction. build skips records that are null, have no id or are not COMPLETED. It
 * buckets the rest by local midnight and direction, and turns each bucket into an immutable
 * Session that also splits its records across the five categories. categoryOf picks a record's
 * category from the file system and the display name's extension. Sessions come back newest day
 * first, with the sent session ahead of the received one.
 */
package com.share.anyshare.it.history;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Immutable day/direction grouping of completed history records. */
public final class HistorySessionModel {
    public enum Category {
        PHOTOS,
        SONGS,
        VIDEOS,
        FILES,
        FOLDERS
    }

    /**
     * Immutable once built: records and every per-category list are unmodifiable copies. Each
     * category has a list, possibly empty, sorted oldest first.
     */
    public static final class Session {
        public final String key;
        public final String direction;
        public final long dayStartMs;
        public final long createdAtMs;
        public final String dateLabel;
        public final boolean showDate;
        public final List<TransferRecord> records;
        private final Map<Category, List<TransferRecord>> categories;

        Session(String key, String direction, long dayStartMs, long createdAtMs, String dateLabel,
                boolean showDate, List<TransferRecord> records) {
            this.key = key;
            this.direction = direction;
            this.dayStartMs = dayStartMs;
            this.createdAtMs = createdAtMs;
            this.dateLabel = dateLabel;
            this.showDate = showDate;
            this.records = immutable(records);

            EnumMap<Category, List<TransferRecord>> grouped = new EnumMap<>(Category.class);
            for (Category category : Category.values()) {
                grouped.put(category, new ArrayList<>());
            }
            // Each record lands in exactly one category, since categoryOf always returns a value.
            for (TransferRecord record : this.records) {
                grouped.get(categoryOf(record)).add(record);
            }
            for (Map.Entry<Category, List<TransferRecord>> entry : grouped.entrySet()) {
                Collections.sort(entry.getValue(), RECORD_ORDER);
                entry.setValue(immutable(entry.getValue()));
            }
            categories = Collections.unmodifiableMap(grouped);
        }

        public boolean isSent() {
            return "SEND".equals(direction);
        }

        public List<TransferRecord> records(Category category) {
            List<TransferRecord> values = categories.get(category);
            // Only a null category misses the map, because the constructor fills every category; a
            // null category gets an empty list.
            return values == null ? Collections.emptyList() : values;
        }

        public int count(Category category) {
            return records(category).size();
        }

        public long sizeBytes() {
            return HistoryFilter.totalBytes(records);
        }

        public List<Category> populatedCategories() {
            ArrayList<Category> populated = new ArrayList<>();
            for (Category category : Category.values()) {
                if (count(category) > 0) {
                    populated.add(category);
                }
            }
            return Collections.unmodifiableList(populated);
        }
    }

    private HistorySessionModel() {
    }

    public static List<Session> build(Iterable<TransferRecord> records, Locale locale, TimeZone timeZone) {
        LinkedHashMap<String, MutableSession> grouped = new LinkedHashMap<>();
        HashSet<Long> daysWithSent = new HashSet<>();
        if (records != null) {
            for (TransferRecord record : records) {
                if (record == null || record.recordId == null || record.recordId.isEmpty()
                        || !"COMPLETED".equals(record.status)) {
                    continue;
                }
                // Any direction other than SEND, including null, is counted as RECEIVE.
                String direction = "SEND".equals(record.direction)
                        ? "SEND" : "RECEIVE";
                long dayStart = dayStart(record.createdAtMs, timeZone, locale);
                // The key is the day start, a newline, then the direction, so one day yields at
                // most two sessions.
                String key = dayStart + "\n" + direction;
                MutableSession session = grouped.get(key);
                if (session == null) {
                    session = new MutableSession(direction, dayStart);
                    grouped.put(key, session);
                }
                if ("SEND".equals(direction)) {
                    daysWithSent.add(dayStart);
                }
                session.add(record);
            }
        }

        ArrayList<Session> result = new ArrayList<>();
        for (Map.Entry<String, MutableSession> entry : grouped.entrySet()) {
            MutableSession draft = entry.getValue();
            // Send sessions always show their date, and receive sessions show it only on days
            // without a send session. Because SESSION_ORDER puts send first on a day, each day's
            // date appears once, on its first session.
            boolean showDate = "SEND".equals(draft.direction)
                    || !daysWithSent.contains(draft.dayStart);
            result.add(new Session(entry.getKey(), draft.direction, draft.dayStart, draft.latest(),
                    dateLabel(draft.dayStart, locale, timeZone), showDate, draft.records));
        }
        Collections.sort(result, SESSION_ORDER);
        return Collections.unmodifiableList(result);
    }

    public static Category categoryOf(TransferRecord record) {
        // A path that exists as a directory wins over any name. The check looks at the file
        // system, so records of deleted folders fall through to the name rules.
        File file = record == null ? null : safeFile(HistoryFilter.path(record));
        if (file != null && file.isDirectory()) {
            return Category.FOLDERS;
        }
        String name = HistoryFilter.displayName(record).toLowerCase(Locale.ROOT);
        // Extensions are matched on the lowercased display name in the order photos, videos,
        // songs. For example, Clip.MP4 becomes clip.mp4 and is VIDEOS. A name without a listed
        // extension is FILES.
        if (name.matches(".*\\.(jpg|jpeg|png|webp|gif|bmp|heic|heif)$")) {
            return Category.PHOTOS;
        }
        if (name.matches(".*\\.(mp4|mkv|webm|3gp|avi|mov|m4v)$")) {
            return Category.VIDEOS;
        }
        if (name.matches(".*\\.(mp3|m4a|aac|wav|flac|ogg|opus|amr)$")) {
            return Category.SONGS;
        }
        return Category.FILES;
    }

    private static String dateLabel(long dayStartMs, Locale locale, TimeZone timeZone) {
        // A new formatter is made per call with the given locale and time zone. It prints a
        // two-digit day, a short month and a four-digit year.
        DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", locale);
        formatter.setTimeZone(timeZone);
        return formatter.format(new Date(dayStartMs));
    }

    private static long dayStart(long timeMs, TimeZone timeZone, Locale locale) {
        // Clears the hour, minute, second and millisecond in the given time zone, giving that
        // zone's local midnight. Records from the same local day therefore share one value even
        // though their times differ.
        Calendar calendar = Calendar.getInstance(timeZone, locale);
        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static File safeFile(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            return new File(path);
        } catch (SecurityException ignored) {
            return null;
        }
    }

    private static final class MutableSession {
        final String direction;
        final long dayStart;
        final List<TransferRecord> records = new ArrayList<>();

        MutableSession(String direction, long dayStart) {
            this.direction = direction;
            this.dayStart = dayStart;
        }

        void add(TransferRecord record) {
            records.add(record);
        }

        long latest() {
            // Starts at 0, so the result is the newest createdAtMs in the bucket, or 0 if all are
            // negative.
            long value = 0;
            for (TransferRecord record : records) {
                value = Math.max(value, record.createdAtMs);
            }
            return value;
        }
    }

    private static final Comparator<Session> SESSION_ORDER = (left, right) -> {
        // Newer days come first, then SEND before RECEIVE on the same day, then key order
        // descending as a last tie-break.
        int result = Long.compare(right.dayStartMs, left.dayStartMs);
        if (result != 0) {
            return result;
        }
        if (left.isSent() != right.isSent()) {
            return left.isSent() ? -1 : 1;
        }
        return right.key.compareTo(left.key);
    };

    private static final Comparator<TransferRecord> RECORD_ORDER = (left, right) -> {
        // Oldest record first, with ties broken by record id. build admits only records with ids,
        // so the tie-break always compares real ids.
        int result = Long.compare(left.createdAtMs, right.createdAtMs);
        return result == 0 ? left.recordId.compareTo(right.recordId) : result;
    };
    private static String safe(String value) { return value == null ? "" : value; }
    private static <T> List<T> immutable(List<T> values) {
        return Collections.unmodifiableList(new ArrayList<>(values));
    }
}
