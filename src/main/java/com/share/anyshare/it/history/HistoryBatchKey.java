package com.share.anyshare.it.history;

/** Identity of a transfer batch. */
public final class HistoryBatchKey {
    /**
     * Fields match the columns selected by HistoryBatchCleanupQuery.FIND_AFFECTED.
     */
    public String sessionId;
    public String direction;
    public String batchId;
}
