/*
 * Reduces transfer history to sent and received byte totals and a count of distinct files. Records
 * whose file does not exist are skipped, and completed records are deduplicated by direction and
 * path before their sizes are summed.
 */
package com.share.anyshare.it.settings.statistics;

import com.share.anyshare.it.history.TransferRecord;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SettingsStatisticsCalculator {
    private SettingsStatisticsCalculator() {
    }

    public static SettingsStatisticsSnapshot calculate(List<TransferRecord> records) {
        if (records == null || records.isEmpty()) {
            return SettingsStatisticsSnapshot.defaults();
        }

        Map<String, TransferRecord> uniqueFiles = new HashMap<>();
        boolean locatedHistory = false;
        for (TransferRecord record : records) {
            // Any record with an existing file marks the history as located, even if it is not
            // completed. A history where every transfer failed therefore gives a located snapshot
            // of zeros instead of defaults.
            if (record == null || !pathExists(record.actualPath)) {
                continue;
            }
            locatedHistory = true;
            if (!"COMPLETED".equals(record.status)) {
                continue;
            }

            // Every direction except "SEND" counts as received. The key joins direction and path
            // with a newline, so a path that was both sent and received counts as two files, while
            // repeats in one direction collapse to the newer record.
            String direction = "SEND".equals(record.direction)
                    ? "SEND"
                    : "RECEIVE";
            String key = direction + '\n' + record.actualPath;
            TransferRecord current = uniqueFiles.get(key);
            if (current == null
                    || isNewer(record, current)) {
                uniqueFiles.put(key, record);
            }
        }

        long sentBytes = 0L;
        long receivedBytes = 0L;
        for (TransferRecord record : uniqueFiles.values()) {
            if ("SEND".equals(record.direction)) {
                sentBytes += record.sizeBytes;
            } else {
                receivedBytes += record.sizeBytes;
            }
        }
        if (!locatedHistory) {
            return SettingsStatisticsSnapshot.defaults();
        }
        return SettingsStatisticsSnapshot.located(
                sentBytes,
                receivedBytes,
                uniqueFiles.size()
        );
    }

    /**
     * Compares the later of updatedAtMs and endedAtMs: for example (5, 9) beats (8, 7) because 9 >
     * 8. On a tie the later createdAtMs wins, and a full tie keeps the record seen first.
     */
    private static boolean isNewer(
            TransferRecord candidate,
            TransferRecord current) {
        long candidateTime = Math.max(
                candidate.updatedAtMs,
                candidate.endedAtMs
        );
        long currentTime = Math.max(
                current.updatedAtMs,
                current.endedAtMs
        );
        if (candidateTime != currentTime) {
            return candidateTime > currentTime;
        }
        return candidate.createdAtMs > current.createdAtMs;
    }

    /**
     * Checks the file system, so calculate should run off the main thread. A blank path or a
     * SecurityException counts as a missing file.
     */
    private static boolean pathExists(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        try {
            return new File(path).exists();
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
