package com.share.anyshare.it.history;

/**
 * FIND_AFFECTED reads the records, so it must run before they are deleted. DELETE_IF_ORPHAN then
 * removes a batch only once no record refers to it.
 */
public final class HistoryBatchCleanupQuery {
    /** Batch keys referenced by the given records. */
    static final String FIND_AFFECTED =
            "SELECT DISTINCT sessionId, direction, batchId FROM transfer_records "
                    + "WHERE recordId IN (:recordIds) AND batchId != ''";

    /** Deletes a batch only when no record refers to it any more. */
    static final String DELETE_IF_ORPHAN =
            "DELETE FROM transfer_batches "
                    + "WHERE sessionId = :sessionId AND direction = :direction AND batchId = :batchId "
                    + "AND NOT EXISTS (SELECT 1 FROM transfer_records "
                    + "WHERE transfer_records.sessionId = transfer_batches.sessionId "
                    + "AND transfer_records.direction = transfer_batches.direction "
                    + "AND transfer_records.batchId = transfer_batches.batchId)";

    private HistoryBatchCleanupQuery() {
    }
}
