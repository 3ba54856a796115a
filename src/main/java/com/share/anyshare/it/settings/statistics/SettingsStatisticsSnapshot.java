/*
 * Immutable result of one statistics calculation, created only through the package-private
 * factories. defaults means no located history and zero totals; located sets the flag and carries
 * the real totals.
 */
package com.share.anyshare.it.settings.statistics;

public final class SettingsStatisticsSnapshot {

    static SettingsStatisticsSnapshot defaults() {
        return new SettingsStatisticsSnapshot(false, 0L, 0L, 0L);
    }

    static SettingsStatisticsSnapshot located(
            long sentBytes,
            long receivedBytes,
            long fileCount) {
        return new SettingsStatisticsSnapshot(
                true,
                sentBytes,
                receivedBytes,
                fileCount
        );
    }

    private final boolean locatedHistory;
    private final long sentBytes;
    private final long receivedBytes;
    private final long fileCount;

    private SettingsStatisticsSnapshot(
            boolean locatedHistory,
            long sentBytes,
            long receivedBytes,
            long fileCount) {
        this.locatedHistory = locatedHistory;
        this.sentBytes = sentBytes;
        this.receivedBytes = receivedBytes;
        this.fileCount = fileCount;
    }

    /**
     * The controller branches on this flag, so located(0, 0, 0) shows a file count of "0", while
     * defaults shows the default string.
     */
    public boolean hasLocatedHistory() {
        return locatedHistory;
    }

    public long sentBytes() {
        return sentBytes;
    }

    public long receivedBytes() {
        return receivedBytes;
    }

    public long fileCount() {
        return fileCount;
    }
}
