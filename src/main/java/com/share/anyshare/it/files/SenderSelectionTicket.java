/*
 * Holds file selections in a process-wide concurrent map under random UUID tokens. issue stores an
 * unmodifiable copy and returns the token. consume removes and returns the selection, so each
 * token yields its list once, and revoke drops a selection unused.
 */
package com.share.anyshare.it.files;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One-use tickets that map a random token to a stored copy of a sender's
 * file selection.
 */
public final class SenderSelectionTicket {
    public static final String EXTRA_TOKEN
            = "com.share.anyshare.it.extra.SENDER_SELECTION_TICKET";

    private static final Map<String, List<FileEntry>> pending = new ConcurrentHashMap<>();

    private SenderSelectionTicket() {}

    public static String issue(List<FileEntry> entries) {
        if (entries == null || entries.contains(null))
            throw new IllegalArgumentException("Explicit selection required");
        // An empty selection gets no token; callers receive null instead.
        if (entries.isEmpty()) return null;
        List<FileEntry> copy = Collections.unmodifiableList(new ArrayList<>(entries));
        String token = UUID.randomUUID().toString();
        pending.put(token, copy);
        return token;
    }

    public static List<FileEntry> consume(String token) {
        if (token == null) return null;
        // remove makes the token one-use: a second consume of the same token returns null.
        return pending.remove(token);
    }

    public static void revoke(String token) {
        if (token != null) pending.remove(token);
    }
}
