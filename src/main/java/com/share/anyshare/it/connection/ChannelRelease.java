package com.share.anyshare.it.connection;

import java.util.concurrent.atomic.AtomicBoolean;

/** Runs the close action at most once, either on a scheduled delay or directly. */
final class ChannelRelease {
    interface Scheduler {
        void postDelayed(Runnable action, long delayMs);
    }

    private final AtomicBoolean closed = new AtomicBoolean();
    private final Runnable close;

    ChannelRelease(Runnable close) { this.close = close; }

    void arm(Scheduler scheduler, long timeoutMs) { scheduler.postDelayed(this::run, timeoutMs); }

    void run() {
        // Whichever of the scheduled or the direct run gets here first closes. Every other call
        // returns at once.
        if (!closed.compareAndSet(false, true)) return;
        // An exception from the close action is swallowed. isClosed() still reports true.
        try { close.run(); } catch (RuntimeException ignored) {}
    }

    boolean isClosed() { return closed.get(); }
}
