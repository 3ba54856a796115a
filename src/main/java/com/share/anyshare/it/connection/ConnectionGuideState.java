/*
 * Decides whether the connection guide opens by itself: only until a connection has ever fully
 * succeeded, as recorded in the Store, and not again in an activity once dismissed there. The
 * dismissal is in-memory, so a caller can save it and pass it back to restoreDismissed after
 * recreation.
 */
package com.share.anyshare.it.connection;

/** View-independent rules for when the connection guide is shown. */
public final class ConnectionGuideState {
    public interface Store {
        boolean everConnected();

        void markEverConnected();
    }

    private final Store store;
    private boolean dismissedThisActivity;

    public ConnectionGuideState(Store store) {
        if (store == null) throw new IllegalArgumentException("store");
        this.store = store;
    }

    public boolean shouldShowAutomatically() {
        return !store.everConnected() && !dismissedThisActivity;
    }

    public boolean dismissedThisActivity() {
        return dismissedThisActivity;
    }

    public void dismissed() {
        dismissedThisActivity = true;
    }

    public void restoreDismissed(boolean dismissed) {
        // Combining with OR means that restoring false never clears a dismissal already made.
        dismissedThisActivity |= dismissed;
    }

    /** Records success in the store only when both transport and session are connected. */
    public boolean connectionEstablished(boolean transportEstablished,
            boolean sessionEstablished) {
        if (!transportEstablished || !sessionEstablished) return false;
        store.markEverConnected();
        dismissedThisActivity = true;
        return true;
    }
}
