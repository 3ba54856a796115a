package com.share.anyshare.it.transfer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Every item and group identity a session has received. An identity may be used once per session,
 * so a peer cannot replay an offer or a group start. Not thread-safe: the session guards it with
 * its send lock.
 */
final class ReceiveIdentityLedger {
    private final Set<String> identities = new HashSet<>();

    /** Fails on an invalid identity or one already received. */
    void checkItem(String itemId) throws IOException { check(itemId, "Item identity"); }

    void addItem(String itemId) throws IOException {
        check(itemId, "Item identity");
        identities.add(itemId);
    }

    void addBatch(String batchId) throws IOException {
        check(batchId, "Group identity");
        identities.add(batchId);
    }

    void clear() { identities.clear(); }

    private void check(String id, String label) throws IOException {
        try { Protocol.requireText(id, 64, label); }
        catch (IllegalArgumentException invalid) { throw new IOException(invalid.getMessage(), invalid); }
        if (identities.contains(id)) throw new IOException(label + " was already used in this session");
    }
}
