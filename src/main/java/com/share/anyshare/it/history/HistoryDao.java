/*
 * Declares the persistence operations for transfer history: per-file transfer records, transfer
 * batches and transfer events. Inserts, updates and point lookups return plain values, while the
 * observe methods return LiveData that callers watch. Records are addressed by recordId, and
 * batches by the session, direction and batch id triple that HistoryBatchKey carries.
 */
package com.share.anyshare.it.history;

import androidx.lifecycle.LiveData;

import java.util.List;

public abstract class HistoryDao {
    public abstract long insertRecord(TransferRecord input);

    public abstract long insertBatch(TransferBatchRecord input);

    public abstract long insertEvent(TransferEvent input);

    public abstract LiveData<List<TransferRecord>> observeAll();

    public abstract LiveData<List<TransferRecord>> observeSession(String sessionId);

    public abstract LiveData<List<TransferRecord>> observeFiltered(String category, String direction);

    public abstract TransferRecord findRecord(String recordId);

    public abstract List<TransferRecord> findInterruptedRecords();

    /**
     * Record lifecycle updates are keyed by recordId. Each takes the caller's now timestamp as a
     * parameter, along with whatever path, size, progress or outcome fields that step sets.
     */
    public abstract int start(String recordId, long now, String path, long size);

    public abstract int refreshMetadata(String recordId, long now, String path, long size);

    public abstract int progress(String recordId, long now, long transferred);

    public abstract int cancelling(String recordId, long now);

    public abstract int complete(String recordId, long now, String path, String name, String checksum, long size);

    public abstract int terminal(String recordId, String status, String reason, String code, String message, long now);

    public abstract int attachSource(String recordId, String sourceId, long now);

    public abstract int attachAppPackage(String recordId, String packageName, long now);

    public abstract TransferBatchRecord findBatch(String sessionId, String direction, String batchId);

    /**
     * Batch updates take the full key triple; completeBatch and failBatch also take the completed
     * count.
     */
    public abstract int startBatch(String sessionId, String direction, String batchId, int minimumRunning, long now);

    public abstract int completeBatch(String sessionId, String direction, String batchId, int completed, String checksum, long now);

    public abstract int failBatch(String sessionId, String direction, String batchId, int completed, String status, String code, String message, long now);

    /**
     * Its parameters match the named parameters of HistoryBatchCleanupQuery.DELETE_IF_ORPHAN, and
     * findBatchKeysForRecords returns HistoryBatchKey values with the same three fields.
     */
    public abstract int deleteBatchIfOrphan(String sessionId, String direction, String batchId);

    public abstract List<HistoryBatchKey> findBatchKeysForRecords(List<String> recordIds);

    public abstract int failInterruptedBatches(long now);

    public abstract LiveData<List<TransferBatchRecord>> observeBatches();

    public abstract LiveData<List<TransferBatchRecord>> observeBatches(String sessionId);

    public abstract LiveData<List<TransferEvent>> observeEvents(String recordId);

    public abstract LiveData<List<TransferEvent>> observeSessionEvents(String sessionId);

    public abstract LiveData<List<TransferEvent>> observeRecentEvents(int limit);

    public abstract List<TransferRecord> findStatisticsCandidates();

    public abstract LiveData<TransferSummary> observeSummary();

    public abstract int deleteEvents(List<String> recordIds);

    public abstract int deleteRecords(List<String> recordIds);
}
