/*
 * Turns stored TransferRecord objects into a flat list for the history picker. For one direction
 * it keeps completed records, sorts them newest first, groups them by local calendar day and emits
 * each day's Header followed by one Row per entry. Each Entry resolves a display name and checks
 * whether its file on disk can still serve as a source; only then does it hold a FileEntry and
 * count as selectable. The result is a snapshot, since the file checks and the day labels both use
 * the moment build() runs.
 */
package com.share.anyshare.it.files.history;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.history.HistoryDateLabel;
import com.share.anyshare.it.history.TransferRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Converts persisted completed transfers into date-grouped selectable/unavailable picker rows. */
public final class PickerHistoryModel {
    /**
     * Each constant carries the string stored in TransferRecord.direction, which build() compares
     * against when filtering.
     */
    public enum Direction {
        RECEIVED("RECEIVE"),
        SENT("SEND");
        final String recordValue;
        Direction(String recordValue) { this.recordValue = recordValue; }
    }

    public static abstract class Item {
    }

    public static final class Header extends Item {
        public final long dayStartMs;
        public final String label;
        /**
         * Stored as an unmodifiable copy, so later changes to the list passed in do not alter the
         * header.
         */
        public final List<Entry> entries;
        Header(long dayStartMs, String label, List<Entry> entries) {
            this.dayStartMs = dayStartMs;
            this.label = label;
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        }
        /**
         * Builds a new list on each call, in entry order and without unavailable entries. It is
         * empty when none of the day's files are readable.
         */
        public List<FileEntry> selectableFiles() {
            List<FileEntry> files = new ArrayList<>();
            for (Entry entry : entries) if (entry.file != null) files.add(entry.file);
            return files;
        }
    }

    public static final class Row extends Item {
        public final Entry entry;
        Row(Entry entry) {this.entry = entry;}
    }

    public static final class Entry {
        public final TransferRecord record;
        public final String displayName;
        public final long sizeBytes;
        /** Non-null only when the local file still exists and can be read as a source. */
        public final FileEntry file;
        Entry(TransferRecord record, String displayName, long sizeBytes, FileEntry file) {
            this.record = record; this.displayName = displayName; this.sizeBytes = sizeBytes;
            this.file = file;
        }
        public boolean selectable() {return file != null;}
    }

    private PickerHistoryModel() { }

    /** Groups completed transfers of one direction by day, newest first. */
    public static List<Item> build(List<TransferRecord> records, Direction direction, String firstDayLabel) {
        // A null label becomes "Today" and null records give an empty result; only records whose
        // status is exactly "COMPLETED" are kept.
        if (direction == null) throw new IllegalArgumentException("Direction required");
        String first = firstDayLabel == null ? "Today" : firstDayLabel;
        List<TransferRecord> source = new ArrayList<>();
        if (records != null) for (TransferRecord r : records) {
            if (r != null && direction.recordValue.equals(r.direction)
                    && "COMPLETED".equals(r.status)) source.add(r);
        }
        // Sorts by display time, newest first, and breaks ties by record id in descending string
        // order, so the output order is stable for equal times.
        Collections.sort(source, (a, b) -> {
            int time = Long.compare(displayTime(b), displayTime(a));
            return time != 0 ? time : b.recordId.compareTo(a.recordId);
        });
        // LinkedHashMap keeps insertion order, so days come out newest first and entries within a
        // day keep the sorted order.
        Map<Long, List<Entry>> groups = new LinkedHashMap<>();
        for (TransferRecord record : source) {
            long time = displayTime(record);
            groups.computeIfAbsent(dayStart(time), ignored -> new ArrayList<>()).add(entry(record));
        }
        // Now, locale and time zone are read once, so every header is labelled against the same
        // moment.
        long now = System.currentTimeMillis(); Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        List<Item> result = new ArrayList<>();
        for (Map.Entry<Long, List<Entry>> group : groups.entrySet()) {
            result.add(new Header(group.getKey(), HistoryDateLabel.format(
                    group.getKey(), now, locale, timeZone, first), group.getValue()));
            for (Entry item : group.getValue()) result.add(new Row(item));
        }
        return result;
    }

    private static Entry entry(TransferRecord record) {
        String name = displayName(record);
        // A negative recorded size is clamped to 0, and that same value is later compared with the
        // file length.
        long size = Math.max(0L, record.sizeBytes);
        return new Entry(record, name, size, readableFile(record, name, size));
    }

    /**
     * Returns null unless the path is set, a received file was persisted by the receiver, and the
     * file is a readable regular file whose length equals the record's size. A record of 2048
     * bytes whose file now has 1024 bytes is therefore unavailable.
     */
    private static FileEntry readableFile(TransferRecord record, String name, long expectedSize) {
        String explicitPath = record.actualPath == null ? "" : record.actualPath.trim();
        if (explicitPath.isEmpty()) {
            return null;
        }
        boolean received = "RECEIVE".equals(record.direction);
        if (received && !record.receiverPersisted) return null;
        try {
            File local = new File(explicitPath);
            if (!local.isFile() || !local.canRead() || local.length() != expectedSize) return null;
            FileEntry entry = new FileEntry(local, name, FileEntry.kindOf(local), null, 0L);
            return entry.isReadableSource() ? entry : null;
        } catch (IOException | SecurityException ignored) {return null;}
    }

    /**
     * Tries actualRelativePath, then relativePath, then the name from actualPath, then itemId,
     * then "Unknown". Relative paths keep the part after the last '/' or platform separator, so
     * "docs/a.txt" gives "a.txt", while a trailing "docs/" is kept whole.
     */
    private static String displayName(TransferRecord record) {
        String relative = record.actualRelativePath == null ? "" : record.actualRelativePath.trim();
        if (relative.isEmpty() && record.relativePath != null) {
            relative = record.relativePath.trim();
        }
        if (!relative.isEmpty()) {
            int slash = Math.max(relative.lastIndexOf('/'), relative.lastIndexOf(File.separatorChar));
            return slash >= 0 && slash + 1 < relative.length()
                    ? relative.substring(slash + 1) : relative;
        }
        String path = record.actualPath == null ? "" : record.actualPath.trim();
        if (!path.isEmpty()) {
            String name = new File(path).getName();
            if (!name.isEmpty()) return name;
        }
        if (record.itemId != null && !record.itemId.isEmpty()) return record.itemId;
        return "Unknown";
    }

    /**
     * Prefers the creation time, then the end time, then the update time clamped to 0, so records
     * with no times all fall on the day of the epoch.
     */
    private static long displayTime(TransferRecord record) {
        if (record.createdAtMs > 0L) return record.createdAtMs;
        if (record.endedAtMs > 0L) return record.endedAtMs;
        return Math.max(0L, record.updatedAtMs);
    }

    /**
     * Moves the time back to local midnight in the default time zone. For example, 14:30 on a day
     * maps to 00:00 of the same day, so all of that day's records share one group key.
     */
    private static long dayStart(long value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
