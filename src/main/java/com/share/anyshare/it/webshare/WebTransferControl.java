/*
 * Guards a single transfer attempt as a small state machine: WAITING until start, ACTIVE while
 * bytes are recorded, then exactly one of COMPLETED, FAILED or CANCELLED, after which no method
 * changes the state again. The expected call order is start, then recordBytes for each chunk with
 * checkActive polled between steps, then complete. fail and cancel are accepted while WAITING or
 * ACTIVE and are synchronized, so another thread may call them. Every change happens under this
 * object's monitor and captures a Snapshot there, but the observer and the abort action are only
 * run after the lock is released.
 */
package com.share.anyshare.it.webshare;

import java.io.IOException;
import java.io.InterruptedIOException;

/** Tracks one upload or download attempt without allowing progress to outlive cancellation. */
public final class WebTransferControl {
    /**
     * FAILED and CANCELLED can be reached from WAITING or ACTIVE, COMPLETED only from ACTIVE, and
     * nothing leaves a terminal state.
     */
    public enum State { WAITING, ACTIVE, COMPLETED, CANCELLED, FAILED }

    @FunctionalInterface
    public interface Observer {
        void onChanged(Snapshot snapshot);
    }

    /**
     * Immutable copy taken under the lock; totalBytes carries expectedBytes, so it is -1 when the
     * size is unknown, and failureCode stays null unless fail ran.
     */
    public static final class Snapshot {
        public final State state;
        public final long currentBytes;
        public final long totalBytes;
        public final String failureCode;

        private Snapshot(State state, long currentBytes, long totalBytes, String failureCode) {
            this.state = state;
            this.currentBytes = currentBytes;
            this.totalBytes = totalBytes;
            this.failureCode = failureCode;
        }
    }

    /**
     * Being an IOException, it is also caught by callers that only handle IOException, so they
     * cannot tell it apart unless they check for it first.
     */
    public static final class SizeMismatchException extends IOException {
        private static final long serialVersionUID = 1L;

        public SizeMismatchException(String message) {
            super(message);
        }
    }

    /**
     * -1 means the size is unknown and turns off both size checks; any lower value is rejected,
     * and 0 accepts only zero-byte increments.
     */
    private final long expectedBytes;
    private State state = State.WAITING;
    private long currentBytes;
    /**
     * Set by start and cleared on every terminal transition, so cancel runs it at most once and a
     * completed or failed attempt never runs it.
     */
    private Runnable abortAction;
    private String failureCode;
    private Observer observer;

    public WebTransferControl(long expectedBytes) {
        if (expectedBytes < -1L) throw new IllegalArgumentException("Invalid expected byte count");
        this.expectedBytes = expectedBytes;
    }

    /**
     * A cancel that lands while WAITING makes this throw InterruptedIOException, so the transfer
     * never starts; a second start throws a plain IOException.
     */
    public void start(Runnable runtimeAbortAction) throws IOException {
        final Snapshot changed;
        synchronized (this) {
            if (runtimeAbortAction == null) {
                throw new IllegalArgumentException("Abort action required");
            }
            if (state == State.CANCELLED) {
                throw cancelled();
            }
            if (state != State.WAITING) {
                throw new IOException("Transfer attempt already started");
            }
            this.abortAction = runtimeAbortAction;
            state = State.ACTIVE;
            changed = snapshotLocked();
        }
        notifyObserver(changed);
    }

    public synchronized void checkActive() throws IOException {
        // An interrupted calling thread counts as cancellation here, but it does not move the
        // state to CANCELLED.
        if (state == State.CANCELLED || Thread.currentThread().isInterrupted()) {
            throw cancelled();
        }
        if (state != State.ACTIVE) {
            throw new IOException("Transfer attempt is not active");
        }
    }

    public void recordBytes(long byteCount) throws IOException {
        final Snapshot changed;
        synchronized (this) {
            checkActiveLocked();
            if (byteCount < 0L) throw new IllegalArgumentException("Negative byte increment");
            // Written as a subtraction so the test itself cannot overflow.
            if (Long.MAX_VALUE - currentBytes < byteCount) {
                throw new IOException("Transfer byte count overflow");
            }
            // Example: expected 100, current 90, increment 20 gives 20 > 10 and throws, leaving
            // currentBytes at 90 because the check comes before the addition; an increment of 10
            // passes.
            if (expectedBytes >= 0L && byteCount > expectedBytes - currentBytes) {
                throw new SizeMismatchException("Transferred bytes exceed the declared size");
            }
            currentBytes += byteCount;
            changed = snapshotLocked();
        }
        notifyObserver(changed);
    }

    public void complete() throws IOException {
        final Snapshot changed;
        synchronized (this) {
            checkActiveLocked();
            // Example: expected 100 with 90 recorded throws and leaves the state ACTIVE, so the
            // caller can still fail or cancel the attempt.
            if (expectedBytes >= 0L && currentBytes != expectedBytes) {
                throw new SizeMismatchException("Transfer did not reach its declared size");
            }
            state = State.COMPLETED;
            abortAction = null;
            changed = snapshotLocked();
        }
        notifyObserver(changed);
    }

    public void fail() {
        fail("transfer_failed");
    }

    public void fail(String code) {
        final Snapshot changed;
        synchronized (this) {
            // Only the first terminal outcome counts; later calls return silently, and fail never
            // runs the abort action.
            if (state != State.WAITING && state != State.ACTIVE) return;
            failureCode = code == null || code.trim().isEmpty()
                    ? "transfer_failed" : code;
            state = State.FAILED;
            abortAction = null;
            changed = snapshotLocked();
        }
        notifyObserver(changed);
    }

    /**
     * Returns false once a terminal state is reached. The action is taken and cleared under the
     * lock, then run outside it, before the observer is told. If the action throws a
     * RuntimeException, it propagates out of cancel with the state already CANCELLED and no
     * notification sent.
     */
    public boolean cancel() {
        final Runnable action;
        final Snapshot changed;
        synchronized (this) {
            if (state != State.WAITING && state != State.ACTIVE) return false;
            state = State.CANCELLED;
            action = abortAction;
            abortAction = null;
            changed = snapshotLocked();
        }
        if (action != null) action.run();
        notifyObserver(changed);
        return true;
    }

    public synchronized Snapshot snapshot() {
        return snapshotLocked();
    }

    /**
     * null detaches the observer; a non-null replacement is sent the current snapshot at once so
     * it starts in step with the state.
     */
    public void observe(Observer replacement) {
        final Snapshot current;
        synchronized (this) {
            observer = replacement;
            current = snapshotLocked();
        }
        if (replacement != null) notify(replacement, current);
    }

    /**
     * Same rules as checkActive; it is also synchronized, which is harmless inside the callers'
     * synchronized blocks because Java monitors are reentrant.
     */
    private synchronized void checkActiveLocked() throws IOException {
        if (state == State.CANCELLED || Thread.currentThread().isInterrupted()) {
            throw cancelled();
        }
        if (state != State.ACTIVE) {
            throw new IOException("Transfer attempt is not active");
        }
    }

    /**
     * Callers must hold the monitor, as every caller here does, so the four values come from one
     * consistent moment.
     */
    private Snapshot snapshotLocked() {
        return new Snapshot(state, currentBytes, expectedBytes, failureCode);
    }

    /**
     * The observer is read under the lock but called without it, so an observer replaced at the
     * same moment can still receive this snapshot.
     */
    private void notifyObserver(Snapshot changed) {
        final Observer target;
        synchronized (this) {
            target = observer;
        }
        if (target != null) notify(target, changed);
    }

    /**
     * Only RuntimeException is swallowed; an Error thrown by the observer still propagates.
     */
    private static void notify(Observer target, Snapshot changed) {
        try {
            target.onChanged(changed);
        } catch (RuntimeException ignored) {
            // A malformed UI observer must not alter transfer cleanup.
        }
    }

    private static InterruptedIOException cancelled() {
        return new InterruptedIOException("Transfer cancelled");
    }
}
