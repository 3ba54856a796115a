/*
 * Immutable value for one HTTP request: method, target, headers keyed by lower-cased name in a
 * read-only map, a declared body length and the body stream. It also keeps a one-shot list of
 * callbacks for connection close and an optional abort callback. Callbacks registered through
 * onConnectionClosed wait until the package-private connectionClosed runs them once. Any callback
 * registered after that point runs at once on the caller's thread. Because every field is final,
 * withAbortAction returns a new instance that carries the abort callback.
 */
package com.share.anyshare.it.webshare;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HttpRequest {
    public final String method;
    public final String target;
    /**
     * Lookups through header() lower-case the name the same way, so "Content-Type" and
     * "content-type" find the same entry.
     */
    public final Map<String, String> headers;
    /**
     * Guarded by synchronizing on this list itself, which also guards connectionClosed. A copy
     * made by withAbortAction starts with its own empty list and open state, so callbacks
     * registered on the original stay with the original.
     */
    private final List<Runnable> closedActions = new ArrayList<>();
    /**
     * Set to true once and never reset, so each instance runs its close callbacks at most once.
     */
    private boolean connectionClosed;
    public final long contentLength;
    public final InputStream body;
    /**
     * Null for instances built by the public constructor, in which case abortConnection does
     * nothing.
     */
    private final Runnable abortAction;

    /**
     * Validates every argument before assigning any field, so a rejected request never
     * half-exists. abortAction is the only argument allowed to be null.
     */
    private HttpRequest(String method, String target, Map<String, String> headers,
                long contentLength, InputStream body, Runnable abortAction) {
        if (method == null || method.isEmpty()) throw new IllegalArgumentException("method is required");
        if (target == null || target.isEmpty()) throw new IllegalArgumentException("target is required");
        if (headers == null) throw new IllegalArgumentException("headers are required");
        if (contentLength < 0) {
            throw new IllegalArgumentException("contentLength must not be negative");
        }
        if (body == null) throw new IllegalArgumentException("body is required");
        // Duplicates are checked after lower-casing, so an input map holding both "Host" and
        // "host" throws instead of letting one value silently replace the other.
        Map<String, String> normalized = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name == null || name.isEmpty() || value == null) {
                throw new IllegalArgumentException("header names and values are required");
            }
            String key = name.toLowerCase(Locale.ENGLISH);
            if (normalized.containsKey(key)) {
                throw new IllegalArgumentException("duplicate header: " + key);
            }
            normalized.put(key, value);
        }
        this.method = method;
        this.target = target;
        this.headers = Collections.unmodifiableMap(normalized);
        this.contentLength = contentLength;
        this.body = body;
        this.abortAction = abortAction;
    }

    public HttpRequest(String method, String target, Map<String, String> headers,
                long contentLength, InputStream body) {
        this(method, target, headers, contentLength, body, null);
    }

    /**
     * A null name returns null instead of throwing.
     */
    public String header(String name) {
        if (name == null) return null;
        return headers.get(name.toLowerCase(Locale.ENGLISH));
    }

    /**
     * The already normalized headers pass through the constructor again. Their keys are already
     * lower-case and distinct, so the copy cannot fail the duplicate check. The same body stream
     * object is shared with the original.
     */
    public HttpRequest withAbortAction(Runnable abortAction) {
        if (abortAction == null) throw new IllegalArgumentException("Abort action required");
        return new HttpRequest(method, target, headers, contentLength, body, abortAction);
    }

    public void abortConnection() {
        if (abortAction != null) abortAction.run();
    }

    /**
     * The closed check and the add happen under one lock, so no callback can slip in between the
     * snapshot in connectionClosed and the flag being set. A late callback runs outside the lock.
     */
    public void onConnectionClosed(Runnable action) {
        if (action == null) throw new IllegalArgumentException("Close action required");
        synchronized (closedActions) {
            if (!connectionClosed) {
                closedActions.add(action);
                return;
            }
        }
        action.run();
    }

    /**
     * Takes the callbacks and clears the list under the lock, then runs them outside it, so a
     * callback that registers another does not re-enter a held lock. A second call returns at
     * once.
     */
    void connectionClosed() {
        List<Runnable> actions;
        synchronized (closedActions) {
            if (connectionClosed) return;
            connectionClosed = true;
            actions = new ArrayList<>(closedActions);
            closedActions.clear();
        }
        for (Runnable action : actions) {
            try {
                action.run();
            } catch (RuntimeException ignored) {
                // A failing close action must not stop the remaining ones.
            }
        }
    }
}
