package com.share.anyshare.it.connection;

/** Restored failures are roots, not permission to clobber new runtime state. */
public final class ReceiveRestorationPolicy {
    private ReceiveRestorationPolicy() {
    }

    /**
     * A restored failure is kept only while restoration is pending, the runtime is idle and no
     * live failure exists; any live failure takes precedence.
     */
    public static boolean preserveRestoredFailure(final boolean restorationPending,
                                                  final boolean runtimeIdle,
                                                  final ReceiveController.Failure liveFailure) {
        return restorationPending && runtimeIdle && liveFailure == null;
    }
}
