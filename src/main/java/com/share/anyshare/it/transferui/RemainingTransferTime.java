package com.share.anyshare.it.transferui;

import com.share.anyshare.it.history.TransferBatchRecord;
import com.share.anyshare.it.history.TransferRecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Estimates the remaining transfer time from byte progress sampled at least
 * one second apart, capped at two hours.
 */
public final class RemainingTransferTime {
    private static final long SAMPLE_MS = 1_000L;
    private static final long MAX_SECONDS = 2L * 60L * 60L;

    public static final class Estimate {
        public final long seconds;

        private Estimate(long seconds) {
            this.seconds = seconds;
        }

        public boolean usesMinutes() {
            return seconds >= 60L;
        }

        public String text() {
            if (seconds < 0L) return "\u2014";
            double value = usesMinutes() ? seconds / 60.0 : seconds;
            return String.format(Locale.ROOT, "%.1f", value)
                    + (seconds == MAX_SECONDS ? "+" : "");
        }
    }

    private long sampledAtMs = -1L;
    private long sampledBytes;
    private Set<String> members = new HashSet<>();
    private Estimate estimate = new Estimate(-1L);

    public Estimate reset() {
        sampledAtMs = -1L;
        sampledBytes = 0L;
        members.clear();
        estimate = new Estimate(-1L);
        return estimate;
    }

    public Estimate update(List<TransferRecord> records,
                           List<TransferBatchRecord> batches, long nowMs) {
        Set<String> identities = new HashSet<>();
        Map<String, Integer> batchRows = new HashMap<>();
        Set<String> batchKeys = new HashSet<>();
        long totalBytes = 0L;
        long remainingBytes = 0L;
        boolean active = false;
        for (TransferRecord record : records) {
            if (record.recordId.isEmpty() || !identities.add(record.recordId)
                    || "FAILED".equals(record.status)
                    || "CANCELLING".equals(record.status) || record.sizeBytes < 0L) {
                return reset();
            }
            if (!record.batchId.isEmpty()) {
                String key = groupKey(record.sessionId, record.direction, record.batchId);
                batchRows.put(key, batchRows.getOrDefault(key, 0) + 1);
            }
            if ("CANCELLED".equals(record.status)) continue;
            long transferred = Math.max(0L, Math.min(record.sizeBytes, record.transferredBytes));
            totalBytes = add(totalBytes, transferred);
            remainingBytes = add(remainingBytes, record.sizeBytes - transferred);
            active |= "QUEUED".equals(record.status) || "TRANSFERRING".equals(record.status);
        }
        for (TransferBatchRecord batch : batches) {
            String key = groupKey(batch.sessionId, batch.direction, batch.batchId);
            if (!batchKeys.add(key) || batch.expectedCount <= 0
                    || "FAILED".equals(batch.status)
                    || batchRows.getOrDefault(key, 0).intValue() != batch.expectedCount) {
                return reset();
            }
        }
        if (!batchKeys.containsAll(batchRows.keySet()) || !active || nowMs < 0L) {
            return reset();
        }
        if (sampledAtMs < 0L || nowMs < sampledAtMs
                || !members.equals(identities) || totalBytes < sampledBytes) {
            reset();
            members = identities;
            sampledAtMs = nowMs;
            sampledBytes = totalBytes;
            return estimate;
        }
        long elapsed = nowMs - sampledAtMs;
        if (elapsed < SAMPLE_MS) return estimate;
        long progressed = totalBytes - sampledBytes;
        sampledAtMs = nowMs;
        sampledBytes = totalBytes;
        if (progressed > 0L) {
            long seconds = Math.min(MAX_SECONDS,
                    (long) (remainingBytes * (double) elapsed / (progressed * 1000.0)));
            estimate = new Estimate(seconds);
        }
        return estimate;
    }

    private static String groupKey(String sessionId, String direction, String batchId) {
        return sessionId + '\u0000' + direction + '\u0000' + batchId;
    }

    private static long add(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }
}
