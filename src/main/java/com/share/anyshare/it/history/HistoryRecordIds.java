/*
 * chunks always deduplicates first through unique, so the id cap is enforced before any splitting.
 */
package com.share.anyshare.it.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/** Deduplicates history record ids and splits them into bounded chunks. */
public final class HistoryRecordIds {
    /** Maximum number of ids in one chunk. */
    public static final int SQL_BIND_LIMIT = 900;

    /** Maximum number of unique ids accepted. */
    public static final int MAX_IDS = 10_000;

    private HistoryRecordIds() {}

    public static List<String> unique(Collection<String> ids) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids) {
                // Null and blank ids are dropped; others are kept untrimmed, so " a" and "a" stay
                // distinct, and first-seen order is preserved.
                if (id == null || id.trim().isEmpty()) continue;
                unique.add(id);
            }
        }
        // The cap applies after deduplication, so repeated ids do not count toward it.
        if (unique.size() > MAX_IDS) {
            throw new IllegalArgumentException("Too many history records");
        }
        return new ArrayList<>(unique);
    }

    public static List<List<String>> chunks(Collection<String> ids) {
        List<String> unique = unique(ids);
        List<List<String>> chunks = new ArrayList<>();
        // For 1900 unique ids this yields chunks of 900, 900 and 100; no ids give an empty list.
        for (int index = 0; index < unique.size(); index += SQL_BIND_LIMIT) {
            int end = Math.min(unique.size(), index + SQL_BIND_LIMIT);
            chunks.add(new ArrayList<>(unique.subList(index, end)));
        }
        return chunks;
    }
}
