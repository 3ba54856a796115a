/*
 * Runs an AdvertisementLifecycle over a channel it owns, tracking one add or remove as in flight,
 * and closes the channel only after that one settles or the close deadline fires. Each mutation
 * gets a new operation number, and settled drops completions that are stale or repeated. Once
 * close starts, setAdvertising is ignored. A mutation reaching the backend after the channel
 * closed fails at once.
 */
package com.share.anyshare.it.connection;

/** Serializes app service mutations before closing its owned Sharein Channel. */
final class ReceiverAdvertisementChannel implements ReceiveAdvertisement {
    interface Backend extends AdvertisementLifecycle.Backend {
        void closeChannel();
    }

    interface Deadline {
        void schedule(Runnable timedOut);
        void cancel();
    }

    private final Backend backend;
    private final Deadline deadline;
    private final AdvertisementLifecycle lifecycle;
    private boolean closing;
    private boolean channelClosed;
    private boolean pending;
    /**
     * Number of the latest mutation; only its completion clears pending.
     */
    private long operation;

    ReceiverAdvertisementChannel(
            Backend backend, Deadline deadline) {
        this.backend = backend;
        this.deadline = deadline;
        lifecycle = new AdvertisementLifecycle(
                new AdvertisementLifecycle.Backend() {
            @Override public void add(
                    AdvertisementLifecycle.Completion completion) {
                mutate(true, completion);
            }

            @Override public void remove(
                    AdvertisementLifecycle.Completion completion) {
                mutate(false, completion);
            }
        });
    }

    @Override public synchronized void setAdvertising(boolean value) {
        if (closing || channelClosed) {
            return;
        }
        lifecycle.setAdvertising(value);
    }

    /**
     * Starting a mutation while another is pending supersedes it: settled then drops the older
     * completion, which is never passed on.
     */
    private void mutate(
            boolean add, AdvertisementLifecycle.Completion completion) {
        synchronized (this) {
            if (channelClosed) {
                completion.complete(false);
                return;
            }
            pending = true;
            long operationId = ++operation;
            AdvertisementLifecycle.Completion guarded =
                    success -> settled(
                            operationId, success, completion);
            try {
                if (add) {
                    backend.add(guarded);
                } else {
                    backend.remove(guarded);
                }
            } catch (RuntimeException | LinkageError error) {
                // A throwing backend settles this operation as failed, so close is not left
                // waiting.
                guarded.complete(false);
            }
        }
    }

    private synchronized void settled(
            long operationId,
            boolean success,
            AdvertisementLifecycle.Completion completion) {
        // Example: an add gets operation 1, and a remove gets 2 before 1 settles; a late result
        // for 1 fails the id check and is ignored.
        if (!pending || operationId != operation) {
            return;
        }
        pending = false;
        completion.complete(success);
        if (closing && !pending) {
            closeChannel();
        }
    }

    @Override public synchronized void close() {
        if (closing) {
            return;
        }
        closing = true;
        lifecycle.close();
        // With nothing in flight the channel closes now. Otherwise settled closes it, or the
        // deadline does after its delay if no result arrives.
        if (!pending) {
            closeChannel();
        } else if (!channelClosed) {
            try {
                deadline.schedule(this::closeChannel);
            } catch (RuntimeException ignored) {
                closeChannel();
            }
        }
    }

    /**
     * Idempotent: whichever of settled or the deadline comes first closes the channel and cancels
     * any queued deadline.
     */
    private synchronized void closeChannel() {
        if (channelClosed) {
            return;
        }
        channelClosed = true;
        try {
            deadline.cancel();
        } catch (RuntimeException ignored) {}
        try {
            backend.closeChannel();
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
