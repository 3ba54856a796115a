/*
 * Expresses transfer progress in thousandths, clamped to 0..1000; with an unknown size any
 * transferred bytes count as done, and 1 of 3 bytes gives 333.
 */
package com.share.anyshare.it.history;

public final class HistoryProgress {
    private HistoryProgress() {}

    public static int permille(long transferredBytes, long sizeBytes) {
        if (sizeBytes <= 0L) return transferredBytes > 0L ? 1000 : 0;
        long clamped = Math.max(0L, Math.min(transferredBytes, sizeBytes));
        return (int) Math.min(
                1000L,
                Math.round(clamped * 1000.0d / sizeBytes));
    }

    public static boolean hasProgress(TransferRecord record) {
        return record != null && record.sizeBytes > 0L && record.transferredBytes > 0L;
    }
}
