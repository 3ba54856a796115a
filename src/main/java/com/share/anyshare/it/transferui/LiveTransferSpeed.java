/*
 * Turns a running byte total into a bytes-per-second rate, taking a new sample only after at least
 * 750 ms; -1.0 means no rate yet. An inactive transfer, a negative clock or a shrinking total
 * calls reset, so the next update only records a fresh baseline.
 */
package com.share.anyshare.it.transferui;

public final class LiveTransferSpeed {
    private static final long MIN_SAMPLE_MS = 750L;

    private long sampledAtMs = -1L;
    private long sampledBytes;
    private double bytesPerSecond = -1.0;

    public double update(long transferredBytes, long nowMs, boolean active) {
        long current = Math.max(0L, transferredBytes);
        if (!active || nowMs < 0L || current < sampledBytes) return reset();
        if (sampledAtMs < 0L) {
            sampledAtMs = nowMs;
            sampledBytes = current;
            return -1.0;
        }
        long elapsed = nowMs - sampledAtMs;
        if (elapsed < MIN_SAMPLE_MS) return bytesPerSecond;
        long deltaBytes = current - sampledBytes;
        sampledAtMs = nowMs;
        sampledBytes = current;
        // A window with no new bytes keeps the old rate; for example, 1,500,000 bytes over 1,500
        // ms gives 1,000,000 B/s.
        if (deltaBytes > 0L) bytesPerSecond = deltaBytes * 1000.0 / elapsed;
        return bytesPerSecond;
    }

    public double reset() {
        sampledAtMs = -1L;
        sampledBytes = 0L;
        bytesPerSecond = -1.0;
        return -1.0;
    }

    public double current() {
        return bytesPerSecond;
    }
}
