/*
 * Tracks one send transaction through its stages: IDLE, then VALIDATING, optionally
 * AWAITING_CONNECTION and back to VALIDATING, then TRANSFER_LAUNCHED, and back to IDLE. begin or
 * beginConnectionOnly opens a transaction, and claimValidation hands out a Validation stamped with
 * the current dispatch id and generation. Every later step first checks that stamp through
 * isCurrent. Each stage change or claim increments generation, so any Validation issued before
 * that change stops being accepted.
 */
package com.share.anyshare.it.files;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Single-owner coordinator for one send dispatch transaction. */
public final class SendDispatch {
    public enum Stage { IDLE, VALIDATING, AWAITING_CONNECTION, TRANSFER_LAUNCHED }

    /**
     * Snapshot of the transaction taken at claim time; owner is compared by reference, so a
     * Validation from another SendDispatch is never current here.
     */
    public static final class Validation {
        private final SendDispatch owner;
        public final long dispatchId;
        private final long generation;
        public final List<FileEntry> entries;
        public final boolean returningFromConnection;
        public final boolean connectionOnly;
        private Validation(SendDispatch owner, long dispatchId, long generation,
                           List<FileEntry> entries, boolean returningFromConnection,
                           boolean connectionOnly) {
            this.owner = owner;
            this.dispatchId = dispatchId;
            this.generation = generation;
            this.entries = entries;
            this.returningFromConnection = returningFromConnection;
            this.connectionOnly = connectionOnly;
        }
    }

    private Stage stage = Stage.IDLE;
    private List<FileEntry> entries = Collections.emptyList();
    private boolean returningFromConnection;
    private boolean connectionOnly;
    /**
     * Counter behind dispatchId; it is only ever incremented, so the first dispatch gets id 1 and
     * ids are not reused by this instance.
     */
    private long nextId;
    private long dispatchId;
    /**
     * Bumped on every claim and transition; isCurrent requires an exact match, which is how older
     * Validation objects are invalidated.
     */
    private long generation;

    public Stage stage() { return stage; }
    public boolean isBusy() { return stage != Stage.IDLE; }
    public boolean isConnectionOnly() { return connectionOnly; }

    public boolean begin(List<FileEntry> selected) {
        // An empty selection is refused; beginConnectionOnly is the path for a transaction with no
        // entries.
        if (isBusy() || selected.isEmpty()) return false;
        dispatchId = ++nextId;
        // Copied so later changes to the caller's list do not alter what consume returns.
        entries = Collections.unmodifiableList(new ArrayList<>(selected));
        returningFromConnection = false;
        connectionOnly = false;
        stage = Stage.VALIDATING;
        ++generation;
        return true;
    }

    /** Starts a connection-only transaction that carries no selected entries. */
    public boolean beginConnectionOnly() {
        if (isBusy()) return false;
        dispatchId = ++nextId;
        entries = Collections.emptyList();
        returningFromConnection = false;
        connectionOnly = true;
        stage = Stage.VALIDATING;
        ++generation;
        return true;
    }

    public Validation claimValidation() {
        if (stage != Stage.VALIDATING) return null;
        // The pre-increment makes each claim invalidate the previous one: with generation 3, a
        // first claim stamps 4, and a second claim stamps 5, so the first no longer matches.
        return new Validation(this, dispatchId, ++generation,
                entries, returningFromConnection, connectionOnly);
    }

    public boolean isCurrent(Validation validation) {
        return validation != null && validation.owner == this && stage == Stage.VALIDATING
                && dispatchId == validation.dispatchId
                && generation == validation.generation;
    }

    public void releaseValidation(Validation validation) {
        // Stage stays VALIDATING, so a fresh claimValidation can still be made after a release.
        if (isCurrent(validation)) ++generation;
    }

    public boolean reject(Validation validation) {
        if (!isCurrent(validation)) return false;
        cancel();
        return true;
    }

    /** Rejects a connection-only validation when a connection already exists. */
    public boolean rejectConnectionOnlyIfConnected(Validation validation, boolean connected) {
        // Short-circuit order means reject, and therefore cancel, runs only when connected is true
        // and the validation is connection-only.
        return connected && validation != null && validation.connectionOnly && reject(validation);
    }

    public boolean awaitConnection(Validation validation) {
        // returningFromConnection is set by a successful connectionResult, so each transaction
        // waits for a connection at most once.
        if (!isCurrent(validation) || returningFromConnection) return false;
        stage = Stage.AWAITING_CONNECTION;
        ++generation;
        return true;
    }

    public boolean connectionResult(boolean connected) {
        if (stage != Stage.AWAITING_CONNECTION) return false;
        // A failed connection ends the whole transaction; a successful one returns to VALIDATING
        // and needs a new claim.
        if (!connected) {
            cancel();
        } else {
            returningFromConnection = true;
            stage = Stage.VALIDATING;
            ++generation;
        }
        return true;
    }

    public List<FileEntry> consume(Validation validation) {
        // Returns null rather than an empty list when nothing may be sent; clearing entries below
        // means the list is handed out once per transaction.
        if (!isCurrent(validation) || connectionOnly || entries.isEmpty()) return null;
        List<FileEntry> result = entries;
        stage = Stage.TRANSFER_LAUNCHED;
        entries = Collections.emptyList();
        ++generation;
        return result;
    }

    /** Spends a current connection-only validation and marks it launched. */
    public boolean consumeConnectionOnly(Validation validation) {
        if (!isCurrent(validation) || !connectionOnly) return false;
        stage = Stage.TRANSFER_LAUNCHED;
        ++generation;
        return true;
    }

    /** Restores the launched stage, but only from idle. */
    public void restoreLaunchedTransfer() {
        // Has no effect in any other stage, so it cannot interrupt a transaction in progress.
        if (stage == Stage.IDLE) stage = Stage.TRANSFER_LAUNCHED;
    }

    public void transferReturned() {
        if (stage == Stage.TRANSFER_LAUNCHED) cancel();
    }

    /**
     * dispatchId is not reset here; the next begin assigns a new one from nextId.
     */
    public void cancel() {
        stage = Stage.IDLE;
        entries = Collections.emptyList();
        returningFromConnection = false;
        connectionOnly = false;
        ++generation;
    }
}
