/*
 * Describes one persistence failure and answers which views it blocks. A GLOBAL_DATABASE error
 * applies to every session and to the History page. A TRANSFER_SESSION error applies only to the
 * session whose id it carries, and a HISTORY_OPERATION error blocks neither.
 */
package com.share.anyshare.it.history;

/** A persistence failure scoped to the database, a transfer session or a History operation. */
public final class HistoryStorageError {
    public enum Scope { GLOBAL_DATABASE, TRANSFER_SESSION, HISTORY_OPERATION }

    public final Scope scope;
    public final String sessionId;
    public final String code;
    public final String message;
    public final long occurredAtMs;

    /**
     * Rejects a null scope and turns a null session id into an empty one. A session-scoped error
     * must carry a non-empty id, and every other scope stores an empty id, so the checks below
     * compare ids without null handling.
     */
    HistoryStorageError(Scope scope, String sessionId, String code, String message, long occurredAtMs) {
        if (scope == null) throw new IllegalArgumentException("History error scope required");
        String safeSessionId = sessionId == null ? "" : sessionId;
        if (scope == Scope.TRANSFER_SESSION && safeSessionId.isEmpty()) {
            throw new IllegalArgumentException("Session-scoped history error requires a session id");
        }
        this.scope = scope;
        this.sessionId = scope == Scope.TRANSFER_SESSION ? safeSessionId : "";
        this.code = code;
        this.message = message;
        this.occurredAtMs = occurredAtMs;
    }

    public boolean appliesToSession(String requestedSessionId) {
        if (scope == Scope.GLOBAL_DATABASE) return true;
        return scope == Scope.TRANSFER_SESSION
                && !sessionId.isEmpty()
                && sessionId.equals(requestedSessionId);
    }

    /**
     * A HISTORY_OPERATION error blocks no session. For example, a TRANSFER_SESSION error with id
     * "a" blocks "a" but not "b" or a null request.
     */
    public boolean blocksSession(String requestedSessionId) {
        return scope == Scope.GLOBAL_DATABASE || appliesToSession(requestedSessionId);
    }

    public boolean blocksHistoryPage() {
        // Only database-wide failures block the History page.
        return scope == Scope.GLOBAL_DATABASE;
    }
}
