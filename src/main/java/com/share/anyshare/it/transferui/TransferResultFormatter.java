/*
 * Static helpers that turn transfer and batch records into display values: byte sizes in binary
 * units, one-decimal durations in seconds or minutes, summed record durations, and the start and
 * end times of a transfer. Times of zero or less count as unknown, and an unknown duration is
 * shown as an em dash.
 */
package com.share.anyshare.it.transferui;

import com.share.anyshare.it.history.TransferBatchRecord;
import com.share.anyshare.it.history.TransferRecord;

import java.util.List;
import java.util.Locale;

public final class TransferResultFormatter {
    private static final String UNKNOWN_DURATION = "\u2014";

    private TransferResultFormatter() {
    }

    public static String formatBytes(long sizeBytes) {
        long bytes = Math.max(0L, sizeBytes);
        if (bytes < 1_024L) {
            return String.format(Locale.ROOT, "%d B", bytes);
        }
        // KB values are truncated by integer division, so 1,536 bytes shows as 1 KB, while MB and
        // GB keep one decimal, so 1,572,864 bytes shows as 1.5 MB.
        if (bytes < 1_048_576L) {
            return String.format(Locale.ROOT, "%d KB", bytes / 1_024L);
        }
        if (bytes < 1_073_741_824L) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0d);
        }
        return String.format(Locale.ROOT, "%.1f GB", bytes / 1_073_741_824.0d);
    }

    public static String formatDuration(long startMs, long endMs) {
        if (startMs <= 0L || endMs <= 0L) return UNKNOWN_DURATION;
        return String.format(Locale.ROOT, "%.1f",
                Math.max(0L, endMs - startMs) / 1000.0d);
    }

    /** Sums durations of terminal records; any non-terminal or untimed record makes the total unknown. */
    public static long completedDurationMs(List<TransferRecord> records) {
        if (records.isEmpty()) return -1L;
        long total = 0L;
        for (TransferRecord record : records) {
            boolean terminal = "COMPLETED".equals(record.status)
                    || "FAILED".equals(record.status)
                    || "CANCELLED".equals(record.status);
            if (!terminal) return -1L;
            if (record.startedAtMs <= 0L || record.endedAtMs <= 0L) return -1L;
            long delta = Math.max(0L, record.endedAtMs - record.startedAtMs);
            // The total saturates at Long.MAX_VALUE instead of wrapping to a negative value.
            total = delta > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + delta;
        }
        return total;
    }

    public static String formatCompletedDuration(long durationMs) {
        if (durationMs < 0L) return UNKNOWN_DURATION;
        // Whole seconds are kept before scaling, so 90,500 ms becomes 90 s and shows as 1.5
        // (minutes). Below 60 s the number is in seconds, and completedDurationUsesMinutes tells
        // callers which unit applies.
        long seconds = durationMs / 1000L;
        double value = seconds >= 60L ? seconds / 60.0d : (double) seconds;
        return String.format(Locale.ROOT, "%.1f", value);
    }

    public static long startedAtMs(List<TransferBatchRecord> batches,
            List<TransferRecord> records) {
        // Tries four sources in order: batch start, record start, batch creation and record
        // creation. It returns the earliest positive value from the first source that has one, or
        // 0 if none does.
        long start = 0L;
        for (TransferBatchRecord batch : batches) {
            if (batch.startedAtMs > 0L) start = earlier(start, batch.startedAtMs);
        }
        if (start > 0L) return start;
        for (TransferRecord record : records) {
            if (record.startedAtMs > 0L) {
                start = earlier(start, record.startedAtMs);
            }
        }
        if (start > 0L) return start;
        for (TransferBatchRecord batch : batches) {
            if (batch.createdAtMs > 0L) {
                start = earlier(start, batch.createdAtMs);
            }
        }
        if (start > 0L) return start;
        for (TransferRecord record : records) {
            if (record.createdAtMs > 0L) {
                start = earlier(start, record.createdAtMs);
            }
        }
        return start;
    }

    public static long endedAtMs(List<TransferBatchRecord> batches,
            List<TransferRecord> records) {
        long end = 0L;
        for (TransferBatchRecord batch : batches) {
            // Takes the latest end time across batches and records, and a negative value can never
            // beat the starting 0.
            end = Math.max(end, batch.endedAtMs);
        }
        for (TransferRecord record : records) {
            end = Math.max(end, record.endedAtMs);
        }
        return end;
    }

    public static boolean completedDurationUsesMinutes(long durationMs) {
        return durationMs >= 60_000L;
    }

    private static long earlier(long current, long candidate) {
        // Zero means nothing has been chosen yet, and callers pass only positive candidates.
        return current == 0L || candidate < current ? candidate : current;
    }
}
