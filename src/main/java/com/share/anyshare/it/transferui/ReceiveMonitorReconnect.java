/*
 * Binds a receive monitor to one displayed session, that session's id and the flow object current
 * at enrollment, then lets the binding move to a replacement session. enroll binds only when
 * nothing is bound, the displayed session is the owner, and it matches any active session.
 * shouldFollow then looks for a bound session that has disconnected while a connected active owner
 * differs from it, and follow swaps that owner in. reset clears the binding so that enroll can run
 * again.
 */
package com.share.anyshare.it.transferui;

/**
 * Keeps an open receive monitor attached to the reconnect owner of its
 * session; the binding is tied to the flow that was current at enrollment.
 */
public final class ReceiveMonitorReconnect<S, F> {
    private F flow;
    private S boundSession;
    private String boundId;

    public void enroll(F currentFlow, S displayed, String displayedId,
                       S active, S owner) {
        if (flow != null || currentFlow == null || displayed == null
                || displayedId == null || displayed != owner
                || (active != null && active != displayed)) {
            return;
        }
        flow = currentFlow;
        boundSession = displayed;
        boundId = displayedId;
    }

    public S retainedSession(String displayedId) {
        return boundId != null && boundId.equals(displayedId) ? boundSession : null;
    }

    public String retainedSessionId() {
        return boundId;
    }

    public boolean shouldFollow(F currentFlow, S displayed, boolean displayedConnected,
                                S active, S owner, boolean activeConnected) {
        // All checks use reference identity, so a new flow object stops following even if it is
        // equal.
        return flow != null && flow == currentFlow && boundSession == displayed
                && displayed != null && !displayedConnected
                && active != null && active != displayed && active == owner
                && activeConnected;
    }

    public boolean follow(S expectedPrevious, S replacement, String replacementId) {
        if (flow == null || expectedPrevious == null || boundSession != expectedPrevious
                || replacement == null || replacementId == null || replacement == expectedPrevious) {
            return false;
        }
        boundSession = replacement;
        boundId = replacementId;
        return true;
    }

    public void reset() {
        flow = null;
        boundSession = null;
        boundId = null;
    }
}
