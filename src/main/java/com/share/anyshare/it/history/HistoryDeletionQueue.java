package com.share.anyshare.it.history;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** FIFO queue of deletion results; each enqueue returns an increasing revision. */
public final class HistoryDeletionQueue {
    private final ArrayDeque<HistoryFileDeletion.Result> pending = new ArrayDeque<>();
    /**
     * Never reset by drain, so each enqueue's revision is unique. The first one returns 1.
     */
    private long revision;

    public synchronized long enqueue(HistoryFileDeletion.Result result) {
        if (result == null) {
            throw new IllegalArgumentException("Deletion result required");
        }
        pending.addLast(result);
        return ++revision;
    }

    /** Returns and clears all queued results in insertion order. */
    public synchronized List<HistoryFileDeletion.Result> drain() {
        if (pending.isEmpty()) {
            return Collections.emptyList();
        }
        // Copied before clearing so the returned list does not change with later enqueues.
        List<HistoryFileDeletion.Result> drained = new ArrayList<>(pending);
        pending.clear();
        return drained;
    }
}
