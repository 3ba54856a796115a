package com.share.anyshare.it.connection;

/** Permits a listener rebind only for the current, confirmed, owned group after an EINVAL accept failure. */
final class ReceiveListenerRecoveryPolicy {
    private ReceiveListenerRecoveryPolicy() {
    }

    /**
     * Every flag must be true. A replaced server, an unconfirmed link, an unavailable entry, a
     * changed group or address, or an errno other than EINVAL refuses the rebind.
     */
    static boolean permitsRebind(final boolean activeAttempt,
                                 final boolean currentServer,
                                 final boolean linkConfirmed,
                                 final boolean entryUnavailable,
                                 final boolean ownedGroupMatches,
                                 final boolean ownedAddressMatches,
                                 final boolean observedEinv) {
        return activeAttempt && currentServer && linkConfirmed && !entryUnavailable
                && ownedGroupMatches && ownedAddressMatches && observedEinv;
    }
}
