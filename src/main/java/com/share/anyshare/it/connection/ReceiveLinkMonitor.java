package com.share.anyshare.it.connection;

/** Keeps one transient map miss from ending a Wi-Fi P2P receiver. */
final class ReceiveLinkMonitor {
    static final int MAX_CONSECUTIVE_MISSES = 3;

    enum Action { RETRY, TERMINATE }

    private int consecutiveMisses;

    void observed() {
        consecutiveMisses = 0;
    }

    /**
     * Three consecutive misses without an active session terminate: two misses give RETRY and the
     * third gives TERMINATE. observed() or an active session resets the count.
     */
    Action unavailable(final boolean sessionActive) {
        if (sessionActive) {
            // An active session never counts as a miss.
            consecutiveMisses = 0;
            return Action.RETRY;
        }
        ++consecutiveMisses;
        return consecutiveMisses >= MAX_CONSECUTIVE_MISSES
                ? Action.TERMINATE : Action.RETRY;
    }

    void reset() {
        consecutiveMisses = 0;
    }

    int consecutiveMisses() {
        return consecutiveMisses;
    }
}
