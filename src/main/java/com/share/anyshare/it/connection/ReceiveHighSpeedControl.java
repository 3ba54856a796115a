package com.share.anyshare.it.connection;

/**
 * UI-thread Receive Square toggle state machine.
 *
 * <p>User intent and runtime observation are deliberately separate. Repeated
 * user changes still restart for the newest choice, while platform/setup
 * callbacks only reconcile the visible checked state without competing
 * restarts in the opposite direction.</p>
 */
public final class ReceiveHighSpeedControl {
    /** Receive Square restart sink. */
    public interface Restart {
        void restart(boolean highSpeed);
    }

    /** Controls that mirror the accepted state without recursively restarting. */
    public interface Setter {
        void setChecked(boolean checked);
    }

    private boolean applyingObserved;

    public boolean userSelected(final boolean highSpeed, final Restart restart) {
        // Callbacks raised by setChecked inside showObserved are dropped, so mirroring an observed
        // state never restarts.
        if (applyingObserved) return false;
        restart.restart(highSpeed);
        return true;
    }

    public void showObserved(final boolean highSpeed, final Setter setter) {
        // The previous flag is restored, not false, so nested calls keep suppression until the
        // outermost returns. The finally block restores it even if the setter throws.
        final boolean previous = applyingObserved;
        applyingObserved = true;
        try {
            setter.setChecked(highSpeed);
        } finally {
            applyingObserved = previous;
        }
    }
}
