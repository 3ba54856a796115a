/*
 * Tracks one owned group generation at a time and decides when its link counts as lost. Callers
 * pass a generation token to every entry point: a newer token resets the state to UNARMED, and an
 * older one is ignored or rejected. Only READY and SUSPECT are monitored. LOST and INVALID stay
 * put for a generation until a newer token arrives. All public methods are synchronized on the
 * instance.
 */
package com.share.anyshare.it.connection;

/**
 * One-generation, one-shot terminal judgement for an owned Wi-Fi Direct group.
 *
 * <p>A positive snapshot marks READY immediately. A first miss makes the group
 * SUSPECT; LOST is committed by a further miss at least 200 ms after the first,
 * by a disconnect while monitoring, or once 800 ms pass after the first miss.</p>
 */
final class ReceiveGroupLossPolicy {
    static final long CONFIRM_DELAY_MS = 200L;
    static final long MAX_CONFIRM_MS = 800L;

    enum Action { IGNORE, HEALTHY, CONFIRM, LOST }

    private enum State { UNARMED, READY, SUSPECT, SUSPENDED, LOST, INVALID }

    private boolean generationKnown;
    private int generation;
    private State state = State.UNARMED;
    private long firstMissAt;

    synchronized boolean ready(final int candidate, final long now) {
        if (!selectGeneration(candidate)) return false;
        if (state == State.LOST || state == State.INVALID) return false;
        // Arms an UNARMED or SUSPENDED generation but leaves READY or SUSPECT untouched, so a
        // repeated ready call cannot erase a pending miss.
        if (state != State.READY && state != State.SUSPECT) {
            state = State.READY;
            firstMissAt = 0L;
        }
        return true;
    }

    synchronized Action observe(final int candidate, final boolean matches, final long now) {
        if (!monitoring(candidate)) return Action.IGNORE;
        // Expiry is checked before matches, so a positive snapshot arriving 800 ms or more after
        // the first miss still returns LOST.
        if (expired(now)) return lose();
        if (matches) {
            // Re-baseline: the confirmation window restarts at the next miss.
            state = State.READY;
            firstMissAt = 0L;
            return Action.HEALTHY;
        }
        if (state == State.READY) {
            state = State.SUSPECT;
            firstMissAt = now;
            return Action.CONFIRM;
        }
        // Example: a first miss at 1000 returns CONFIRM, a miss at 1150 still returns CONFIRM, and
        // a miss at 1200 returns LOST.
        return now - firstMissAt >= CONFIRM_DELAY_MS ? lose() : Action.CONFIRM;
    }

    synchronized Action disconnected(final int candidate, final long now) {
        return monitoring(candidate) ? lose() : Action.IGNORE;
    }

    synchronized Action deadline(final int candidate, final long now) {
        return monitoring(candidate) && expired(now) ? lose() : Action.IGNORE;
    }

    synchronized void suspend(final int candidate) {
        if (!selectGeneration(candidate) || state == State.LOST || state == State.INVALID) return;
        state = State.SUSPENDED;
        firstMissAt = 0L;
    }

    synchronized void invalidate(final int candidate) {
        if (!selectGeneration(candidate)) return;
        state = State.INVALID;
        firstMissAt = 0L;
    }

    private boolean selectGeneration(final int candidate) {
        // A lower token is stale and rejected, while an equal token keeps the current state and
        // miss time.
        if (generationKnown && candidate < generation) return false;
        if (!generationKnown || candidate > generation) {
            generationKnown = true;
            generation = candidate;
            state = State.UNARMED;
            firstMissAt = 0L;
        }
        return true;
    }

    private boolean monitoring(final int candidate) {
        return generationKnown && candidate == generation
                && (state == State.READY || state == State.SUSPECT);
    }

    private boolean expired(final long now) {
        return state == State.SUSPECT && now - firstMissAt >= MAX_CONFIRM_MS;
    }

    private Action lose() {
        state = State.LOST;
        firstMissAt = 0L;
        return Action.LOST;
    }
}
