package com.share.anyshare.it.transfer;

import java.util.HashMap;
import java.util.Map;

/**
 * Terminal outcomes of items that have left a session's live maps, kept to answer late
 * cancellation frames. Not thread-safe: the session guards it with its send lock.
 */
final class TerminalItemLedger {
    enum Outcome { COMMITTED, CANCELLED }

    private final Map<String, Outcome> outcomes = new HashMap<>();

    /** Returns null for an item this ledger never recorded. */
    Outcome get(String itemId) { return outcomes.get(itemId); }

    void put(String itemId, Outcome outcome) { outcomes.put(itemId, outcome); }

    void clear() { outcomes.clear(); }
}
