/*
 * Turns transfer records into a flat list for a day-grouped history view. The visible records for
 * the chosen category and direction are sorted newest first and grouped by local calendar day.
 * Each group becomes a Header followed by one Row per record. Headers carry a copy of their day's
 * records and a label formatted relative to the current time.
 */
package com.share.anyshare.it.history;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class HistoryListModel {
    private HistoryListModel() {}

    public abstract static class Item {}

    public static final class Header extends Item {
        public final long dayStartMs;
        public final String label;
        public final List<TransferRecord> records;

        /**
         * The records list is copied and wrapped read-only, so later changes to the grouping list
         * do not reach the header.
         */
        Header(long dayStartMs, String label, List<TransferRecord> records) {
            this.dayStartMs = dayStartMs;
            this.label = label;
            this.records = Collections.unmodifiableList(new ArrayList<>(records));
        }
    }

    public static final class Row extends Item {
        public final TransferRecord record;

        Row(TransferRecord record) {
            this.record = record;
        }
    }

    public static List<Item> build(
            List<TransferRecord> source,
            HistoryFilter.Category category,
            HistoryFilter.Direction direction) {
        // Uses the fixed label Today; callers with a localized label should use the four-argument
        // form.
        return build(source, category, direction, "Today");
    }

    public static List<Item> build(
            List<TransferRecord> source,
            HistoryFilter.Category category,
            HistoryFilter.Direction direction,
            String todayLabel) {
        List<TransferRecord> visible = HistoryFilter.visible(source, category, direction);
        Collections.sort(
                visible,
                new Comparator<TransferRecord>() {
                    @Override
                    public int compare(TransferRecord left, TransferRecord right) {
                        // Sorts by createdAtMs descending, breaking ties by recordId descending,
                        // so records with equal timestamps still get a fixed order.
                        int byTime = Long.compare(right.createdAtMs, left.createdAtMs);
                        if (byTime != 0) return byTime;
                        return right.recordId.compareTo(left.recordId);
                    }
                });
        // Group newest-first records by local calendar day.
        Map<Long, List<TransferRecord>> grouped = new LinkedHashMap<>();
        // Because the input is already sorted and LinkedHashMap keeps insertion order, day groups
        // come out newest day first.
        for (TransferRecord record : visible) {
            long day = dayStart(record.createdAtMs);
            grouped.computeIfAbsent(day, ignored -> new ArrayList<>()).add(record);
        }
        List<Item> items = new ArrayList<>();
        // The current time, locale and time zone are read once so every header is labelled against
        // the same moment.
        long now = System.currentTimeMillis();
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        for (Map.Entry<Long, List<TransferRecord>> entry : grouped.entrySet()) {
            items.add(
                    new Header(
                            entry.getKey(),
                            HistoryDateLabel.format(
                                    entry.getKey(), now, locale, timeZone, todayLabel),
                            entry.getValue()));
            for (TransferRecord record : entry.getValue()) items.add(new Row(record));
        }
        return items;
    }

    /**
     * Truncates to local midnight in the default time zone; a record at 15:30 on some day maps to
     * 00:00 of that same day.
     */
    private static long dayStart(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
