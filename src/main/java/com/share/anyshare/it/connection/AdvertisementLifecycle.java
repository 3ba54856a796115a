/*
 * Drives an asynchronous backend so the advertisement's actual state follows the latest requested
 * state, with at most one add or remove outstanding. setAdvertising and close record the wanted
 * state and call reconcile. Each completion calls settled, which drops stale results by operation
 * number, records the new state on success and reconciles again, so a request made while busy is
 * applied afterwards.
 */
package com.share.anyshare.it.connection;

final class AdvertisementLifecycle implements AutoCloseable {
    private final Backend backend;
    private boolean desired;
    private boolean present;
    private boolean pending;
    private boolean closed;
    private long operation;

    AdvertisementLifecycle(Backend backend) {
        if (backend == null) throw new IllegalArgumentException("Advertisement backend required");
        this.backend = backend;
    }

    synchronized void setAdvertising(boolean advertising) {
        if (closed) return;
        desired = advertising;
        reconcile();
    }

    @Override public synchronized void close() {
        if (closed) return; closed = true; desired = false; reconcile();
    }

    private void reconcile() {
        if (pending || desired == present) return;
        long current = ++operation; boolean target = desired; pending = true;
        Completion completion = success -> settled(current, target, success);
        try {
            if (target) backend.add(completion); else backend.remove(completion);
        } catch (RuntimeException ignored) { completion.complete(false); }
    }

    private synchronized void settled(long completedOperation, boolean added, boolean success) {
        // A failed or throwing call only clears pending; present is unchanged and no retry is
        // started from here.
        if (!pending || completedOperation != operation) return;
        pending = false;
        if (!success) return;
        present = added; reconcile();
    }

    interface Backend { void add(Completion completion); void remove(Completion completion); }
    interface Completion { void complete(boolean success); }
}
