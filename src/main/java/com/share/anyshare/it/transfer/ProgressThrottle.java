/*
 * Limits progress callbacks to at most one per 100 ms while still delivering exactly one final
 * report. Every method is synchronized and runs its callbacks while holding the lock, so reports
 * from different threads never interleave. After finish marks the throttle terminal, later sample,
 * cancelling and finish calls do nothing.
 */
package com.share.anyshare.it.transfer;

import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

/**
 * Coalesces intermediate progress without coalescing the one terminal event.
 */
final class ProgressThrottle {
    private static final long INTERVAL =
            TimeUnit.MILLISECONDS.toNanos(100);
    private final LongSupplier clock;

    private boolean terminal;
    private boolean cancelling;
    private boolean emitted;
    private long emittedAt;
    /**
     * Only ever grows, so a smaller late sample never makes reported progress go backwards.
     */
    private long latest;

    ProgressThrottle() {
        this(System::nanoTime);
    }

    ProgressThrottle(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized void cancelling(Runnable callbackDispatch) {
        // Delivered at most once, and never after the terminal event.
        if (terminal || cancelling) return;
        cancelling = true;
        callbackDispatch.run();
    }

    synchronized void sample(
            long bytesTransferred,
            LongConsumer callbackDispatch
    ) {
        if (terminal) return;
        latest = Math.max(latest, bytesTransferred);
        long now = clock.getAsLong();
        // The first sample is always reported; with a report at 0 ms, a sample at 50 ms is skipped
        // and one at 120 ms is reported with the largest count seen so far.
        if (!emitted || now - emittedAt >= INTERVAL) {
            emitted = true;
            emittedAt = now;
            callbackDispatch.accept(latest);
        }
    }

    synchronized void finish(
            long exactTerminalBytes,
            LongConsumer callbackDispatch,
            Runnable terminalDispatch
    ) {
        if (terminal) return;
        terminal = true;
        latest = Math.max(latest, exactTerminalBytes);
        // The finally block makes sure the terminal callback runs even when the last progress
        // callback throws.
        try {
            callbackDispatch.accept(latest);
        } finally {
            terminalDispatch.run();
        }
    }
}
