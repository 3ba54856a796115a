/*
 * Tracks one sender connection through IDLE, CONNECTING, SUCCESS and FAILED, with each start or
 * retry creating a new Attempt. Outcome calls take the Attempt and are accepted only for the
 * current one, compared by identity. Results from a superseded or cleared attempt are therefore
 * refused with false. A success needs the connected descriptor to match the selected peerId and
 * token and a trusted peer, after which handoff can be claimed once.
 */
package com.share.anyshare.it.connection;

import java.util.Objects;

public final class SenderConnectionFlow {
    public enum State { IDLE, CONNECTING, FAILED, SUCCESS }

    public static final class Attempt {
        private final int id;
        private final ConnectionDescriptor target;
        private Attempt(int id, ConnectionDescriptor target) {
            this.id = id;
            this.target = target;
        }
        public int id() { return id; }
        public ConnectionDescriptor target() { return target; }
    }

    private State state = State.IDLE;
    private ConnectionDescriptor target;
    private ConnectionDescriptor connectedTarget;
    private SenderConnectionFailure failure;
    private Attempt active;
    /**
     * Never reset, so ids keep rising across clear; start, clear, start gives ids 1 then 2.
     */
    private int nextAttemptId;
    private boolean handoffClaimed;

    /**
     * Allowed from any state and supersedes any active attempt. A null descriptor fails at once
     * with INVALID_DESCRIPTOR and clears target, so retry then returns null.
     */
    public Attempt start(ConnectionDescriptor descriptor) {
        handoffClaimed = false;
        connectedTarget = null;
        if (descriptor == null) {
            target = null;
            active = null;
            failure = SenderConnectionFailure.of(
                    SenderConnectionFailure.Code.INVALID_DESCRIPTOR);
            state = State.FAILED;
            return null;
        }
        target = descriptor;
        failure = null;
        active = new Attempt(++nextAttemptId, descriptor);
        state = State.CONNECTING;
        return active;
    }

    public Attempt retry() {
        // Retries only after a failure with a known target, reusing that target under a new id.
        if (state != State.FAILED || target == null) {
            return null;
        }
        handoffClaimed = false;
        connectedTarget = null;
        failure = null;
        active = new Attempt(++nextAttemptId, target);
        state = State.CONNECTING;
        return active;
    }

    public boolean connected(
            Attempt attempt,
            ConnectionDescriptor connected,
            boolean trustedPeer) {
        // Rejects the result when not connecting, for an old attempt, for a different peerId or
        // token, or for an untrusted peer; state is unchanged then.
        if (state != State.CONNECTING
                || !isCurrent(attempt)
                || !sameTarget(target, connected)
                || !trustedPeer) {
            return false;
        }
        connectedTarget = connected;
        failure = null;
        handoffClaimed = false;
        state = State.SUCCESS;
        return true;
    }

    public boolean failed(
            Attempt attempt,
            SenderConnectionFailure details) {
        // Also accepted from SUCCESS, so a connection lost after success moves the flow to FAILED;
        // null details become UNKNOWN.
        if ((state != State.CONNECTING && state != State.SUCCESS)
                || !isCurrent(attempt)) {
            return false;
        }
        connectedTarget = null;
        failure = details == null
                ? SenderConnectionFailure.of(SenderConnectionFailure.Code.UNKNOWN)
                : details;
        handoffClaimed = false;
        state = State.FAILED;
        return true;
    }

    /**
     * True only for the first claim after a success; later claims return false until a new attempt
     * succeeds.
     */
    public boolean claimHandoff(Attempt attempt, boolean trustedPeer) {
        if (state != State.SUCCESS
                || !isCurrent(attempt)
                || connectedTarget == null
                || !trustedPeer
                || handoffClaimed) {
            return false;
        }
        handoffClaimed = true;
        return true;
    }

    public boolean isCurrent(Attempt attempt) {
        // Compares by reference, so only the very object last returned by start or retry is
        // current.
        return attempt != null && attempt == active;
    }

    public State state() { return state; }
    public Attempt activeAttempt() { return active; }
    public ConnectionDescriptor target() { return target; }
    public ConnectionDescriptor connectedTarget() { return connectedTarget; }
    public SenderConnectionFailure failure() { return failure; }

    /**
     * Keeps nextAttemptId, so an Attempt from before clear never becomes current again.
     */
    public void clear() {
        state = State.IDLE;
        target = null;
        connectedTarget = null;
        failure = null;
        active = null;
        handoffClaimed = false;
    }

    /**
     * Example: selected peerId p1 with token t1 against connected p1 with t2 gives false; both
     * fields must match, and a null descriptor never matches.
     */
    private static boolean sameTarget(
            ConnectionDescriptor selected,
            ConnectionDescriptor connected) {
        return selected != null
                && connected != null
                && Objects.equals(selected.peerId, connected.peerId)
                && Objects.equals(selected.token, connected.token);
    }
}
