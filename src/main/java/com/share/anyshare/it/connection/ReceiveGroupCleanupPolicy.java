/*
 * Grants group removal once: authorizeRemoval succeeds only when all four conditions hold and no
 * earlier call has succeeded. The lock makes the check and the set one step, so concurrent callers
 * cannot both win.
 */
package com.share.anyshare.it.connection;

/** Atomically authorizes at most one removal for a fully read owned group. */
final class ReceiveGroupCleanupPolicy {
    /**
     * Never cleared, so after the first true every later call returns false.
     */
    private boolean removalAuthorized;

    boolean authorizeRemoval(final boolean postCreateSnapshotAbsent,
                             final boolean startupCreateAccepted,
                             final boolean startupGroupFullySnapshotted,
                             final boolean currentGroupMatches) {
        synchronized (this) {
            if (removalAuthorized || !postCreateSnapshotAbsent || !startupCreateAccepted
                    || !startupGroupFullySnapshotted || !currentGroupMatches) {
                return false;
            }
            removalAuthorized = true;
            return true;
        }
    }
}
