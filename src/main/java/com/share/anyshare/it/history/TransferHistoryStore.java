/*
 * Keeps a persistent history of file transfers, their batches and their event timeline in a Room
 * database, and reports storage failures through LiveData. Listener callbacks check their input
 * and take timestamps on the calling thread. They then queue transactions on one daemon worker
 * thread, which Room also uses for its own queries. Progress reports are merged per record, so at
 * most one progress write is scheduled per 250 ms window, and any pending progress is written
 * first in the same transaction as a cancelling or terminal update. On construction, records and
 * batches left unfinished by an earlier process are marked failed. Files completed outside the
 * listener flow, such as Web uploads, are stored as single completed records.
 */
package com.share.anyshare.it.history;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;

import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.transfer.TransferBatch;
import com.share.anyshare.it.transfer.TransferHandle;
import com.share.anyshare.it.transfer.TransferItem;
import com.share.anyshare.it.transfer.TransferListener;
import com.share.anyshare.it.transfer.TransferReceipt;
import com.share.anyshare.it.transfer.TransferSession;
import com.share.anyshare.it.webshare.MultipartUpload;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements the listener itself, so it can be registered directly or wrapped around another
 * listener through listener(delegate).
 */
public final class TransferHistoryStore implements TransferListener {
    /**
     * Delay between the first progress report for a record and the write that stores the newest
     * value seen by then.
     */
    private static final long PROGRESS_INTERVAL_MS = 250L;

    private final TransferDatabase database;
    private final HistoryDao dao;
    /**
     * The single thread runs every history write in the order it was queued, including the delayed
     * progress writes. Being a daemon, it does not keep the process alive on its own.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sharein-history-io");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Weak keys let an entry go away once the session object is unreachable elsewhere; access is
     * synchronized on this map in sessionInfo.
     */
    private final Map<TransferSession, SessionInfo> sessions = new WeakHashMap<>();
    /**
     * One slot per record id with progress not yet written; a slot is removed when it is drained.
     */
    private final ConcurrentHashMap<String, ProgressSlot> progress = new ConcurrentHashMap<>();
    /**
     * Written with postValue, so any thread may publish to it.
     */
    private final MutableLiveData<HistoryStorageError> errors = new MutableLiveData<>();
    /**
     * Monitor that serializes storageError and guards globalDatabaseFailurePublished.
     */
    private final Object errorPublication = new Object();
    /**
     * Holds file deletion results until a caller drains them.
     */
    private final HistoryDeletionQueue deletionResults = new HistoryDeletionQueue();
    /**
     * Each posted value is whatever the deletion queue returns when a result is enqueued.
     */
    private final MutableLiveData<Long> deletionSignals = new MutableLiveData<>();
    /**
     * Sticky once set: later non-global failures are no longer published. Read and written only
     * while holding errorPublication.
     */
    private boolean globalDatabaseFailurePublished;

    /**
     * Volatile so the unlocked first read in getInstance sees a fully built store.
     */
    private static volatile TransferHistoryStore instance;

    /**
     * Double-checked singleton. The context is used only by the call that creates the store, but
     * every call must pass a non-null one.
     */
    public static TransferHistoryStore getInstance(Context context) {
        if (context == null) throw new IllegalArgumentException("Application context is required");
        TransferHistoryStore current = instance;
        if (current == null) {
            synchronized (TransferHistoryStore.class) {
                current = instance;
                if (current == null) {
                    instance = current = new TransferHistoryStore(context);
                }
            }
        }
        return current;
    }

    private TransferHistoryStore(Context context) {
        // Built on the application context. Room's query and transaction executors are set to the
        // history worker, so Room's own background work shares that thread's ordering.
        database = Room.databaseBuilder(
                context.getApplicationContext(), TransferDatabase.class, "transfer-history.db")
                .addMigrations(TransferDatabase.MIGRATION_1_2, TransferDatabase.MIGRATION_2_3)
                .setQueryExecutor(io)
                .setTransactionExecutor(io)
                .build();
        dao = database.history();
        // Queued before the constructor returns, so this recovery runs ahead of any work this
        // store queues later. Records that were never finished are marked FAILED with a
        // process-restart reason.
        executeForDatabase(() -> database.runInTransaction(() -> {
            long now = System.currentTimeMillis();
            FailureDetail detail = new FailureDetail(
                    "PROCESS_INTERRUPTED",
                    "ProcessRestart",
                    "App stopped before a terminal transfer result was recorded.");
            for (TransferRecord interrupted : dao.findInterruptedRecords()) {
                // An event is written only when the terminal update reports a changed row.
                if (dao.terminal(interrupted.recordId, "FAILED",
                        detail.code, detail.type, detail.message, now) != 0) {
                    dao.insertEvent(event(
                            interrupted,
                            "PROCESS_INTERRUPTED",
                            now,
                            detail));
                }
            }
            // Interrupted batches are failed in the same transaction as their records.
            dao.failInterruptedBatches(now);
        }));
    }

    /**
     * Returns a listener that records history first and then forwards each call. A null delegate,
     * or this store itself, yields the store so that calls are not recorded twice.
     */
    public TransferListener listener(TransferListener delegate) {
        if (delegate == null || delegate == this) return this;
        return new TransferListener() {
            @Override public void onStateChanged(TransferSession s, TransferSession.State st) {
                // If the history call throws, for example on a null item or receipt, the delegate
                // is not called for that event.
                TransferHistoryStore.this.onStateChanged(s, st); delegate.onStateChanged(s, st);
            }
            @Override public void onStarted(TransferSession s, TransferItem i) {
                TransferHistoryStore.this.onStarted(s, i); delegate.onStarted(s, i);
            }
            @Override public void onProgress(TransferSession s, TransferItem i, long b) {
                TransferHistoryStore.this.onProgress(s, i, b); delegate.onProgress(s, i, b);
            }
            @Override public void onCompleted(TransferSession s, TransferReceipt r) {
                TransferHistoryStore.this.onCompleted(s, r); delegate.onCompleted(s, r);
            }
            @Override public void onFailed(TransferSession s, TransferItem i, IOException e) {
                TransferHistoryStore.this.onFailed(s, i, e); delegate.onFailed(s, i, e);
            }
            @Override public void onCancelled(TransferSession s, TransferItem i) {
                TransferHistoryStore.this.onCancelled(s, i); delegate.onCancelled(s, i);
            }
            @Override public void onCancelling(TransferSession s, TransferItem i) {
                TransferHistoryStore.this.onCancelling(s, i); delegate.onCancelling(s, i);
            }
            @Override public void onBatchStarted(TransferSession s, TransferBatch b) {
                TransferHistoryStore.this.onBatchStarted(s, b); delegate.onBatchStarted(s, b);
            }
            @Override public void onBatchCompleted(TransferSession s, TransferBatch b) {
                TransferHistoryStore.this.onBatchCompleted(s, b); delegate.onBatchCompleted(s, b);
            }
            @Override public void onBatchFailed(
                    TransferSession s, TransferBatch b, IOException e) {
                TransferHistoryStore.this.onBatchFailed(s, b, e); delegate.onBatchFailed(s, b, e);
            }
        };
    }

    public LiveData<List<TransferRecord>> observeAll() { return dao.observeAll(); }

    public LiveData<List<TransferRecord>> observeSession(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            throw new IllegalArgumentException("Session id required");
        }
        return dao.observeSession(sessionId);
    }

    /**
     * Returns the generated id used in every record and event of this session object, creating it
     * on first use.
     */
    public String sessionId(TransferSession session) {
        return sessionInfo(session).id;
    }

    public LiveData<List<TransferBatchRecord>> observeBatches() { return dao.observeBatches(); }

    public LiveData<List<TransferBatchRecord>> observeBatches(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            throw new IllegalArgumentException("Session id required");
        }
        return dao.observeBatches(sessionId);
    }

    /**
     * A null argument passes validation and goes to the DAO unchanged; any value outside the
     * listed names throws before a query is built.
     */
    public LiveData<List<TransferRecord>> observeFiltered(
            String direction, String status) {
        if (direction != null
                && !"SEND".equals(direction)
                && !"RECEIVE".equals(direction)) {
            throw new IllegalArgumentException(
                    "Direction must be SEND, RECEIVE or null");
        }
        if (status != null
                && !"QUEUED".equals(status)
                && !"TRANSFERRING".equals(status)
                && !"CANCELLING".equals(status)
                && !"COMPLETED".equals(status)
                && !"FAILED".equals(status)
                && !"CANCELLED".equals(status)) {
            throw new IllegalArgumentException("Unknown transfer status filter");
        }
        return dao.observeFiltered(direction, status);
    }
    public LiveData<TransferSummary> observeSummary() { return dao.observeSummary(); }
    /** The latest published history storage failure. */
    public LiveData<HistoryStorageError> observeErrors() { return errors; }

    /** Records used as the source for transfer statistics. */
    public List<TransferRecord> statisticsCandidates() {
        // Runs the query directly on the calling thread, not on the history worker.
        return dao.findStatisticsCandidates();
    }

    public LiveData<List<TransferEvent>> observeEvents(String recordId) {
        if (recordId == null || recordId.isEmpty()) {
            throw new IllegalArgumentException("Record id required");
        }
        return dao.observeEvents(recordId);
    }
    public LiveData<List<TransferEvent>> observeSessionEvents(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            throw new IllegalArgumentException("Session id required");
        }
        return dao.observeSessionEvents(sessionId);
    }
    public LiveData<List<TransferEvent>> observeRecentEvents(int limit) {
        // The limit must fall in 1 to 1000 inclusive; 0 or 1001 throws.
        if (limit < 1 || limit > 1000) {
            throw new IllegalArgumentException("Event limit must be 1..1000");
        }
        return dao.observeRecentEvents(limit);
    }

    /** Removes the history rows of the given records; their files are left untouched. */
    public void clearHistory(List<String> recordIds) {
        // Ids are reduced to a unique list first; if nothing remains, no work is queued.
        List<String> ids = HistoryRecordIds.unique(recordIds);
        if (ids.isEmpty()) return;
        // All chunks are deleted in one transaction, so a failure rolls back the whole clear and
        // is reported with the history-operation scope.
        executeForHistoryOperation(() -> database.runInTransaction(
                () -> deleteHistoryRows(ids)));
    }

    /** Signals posted whenever a file deletion result has been queued. */
    public LiveData<Long> observeDeletionSignals() { return deletionSignals; }

    /** Returns and clears the queued file deletion results. */
    public List<HistoryFileDeletion.Result> drainDeletionResults() {
        return deletionResults.drain();
    }

    /**
     * Deletes the files of the selected records on the history worker, removes the
     * history rows of the deleted files and queues the result.
     */
    public void deleteFiles(List<TransferRecord> selected) {
        // A copy is taken so the caller may change its list after this returns; a null or empty
        // selection queues nothing.
        List<TransferRecord> snapshot =
                selected == null ? new ArrayList<>() : new ArrayList<>(selected);
        if (snapshot.isEmpty()) return;
        executeForHistoryOperation(() -> {
            // The file deletion result, along with a callback that removes rows for the ids passed
            // to it in one transaction, is given to HistoryDeletionCommit.apply, which produces
            // the final result.
            HistoryFileDeletion.Result result = HistoryDeletionCommit.apply(
                    HistoryFileDeletion.delete(snapshot),
                    committed -> database.runInTransaction(() -> deleteHistoryRows(committed)));
            // Files can already be gone while their rows remain; this case is reported separately
            // from a general storage failure.
            if (result.metadataCleanupFailed) {
                storageError(HistoryStorageError.Scope.HISTORY_OPERATION, "",
                        "HISTORY_METADATA_CLEANUP_FAILED",
                        "Files were deleted, but their history metadata could not be removed.");
            }
            // The result is queued before the signal is posted, so an observer reacting to the
            // signal can drain it.
            deletionSignals.postValue(deletionResults.enqueue(result));
        });
    }

    /**
     * Must run inside a transaction, so events, records and orphaned batches are removed together.
     */
    private void deleteHistoryRows(List<String> recordIds) {
        // Ids are processed in groups produced by HistoryRecordIds.chunks.
        List<List<String>> chunks = HistoryRecordIds.chunks(recordIds);
        List<HistoryBatchKey> batchKeys = new ArrayList<>();
        // Batch keys are read across all chunks before any record is deleted, because the lookup
        // goes through the records being removed.
        for (List<String> chunk : chunks) batchKeys.addAll(dao.findBatchKeysForRecords(chunk));
        for (List<String> chunk : chunks) {
            // Events are deleted before the records they refer to.
            dao.deleteEvents(chunk);
            dao.deleteRecords(chunk);
        }
        // Batch keys are collected before deletion so batches left without records can be removed.
        for (HistoryBatchKey key : batchKeys) {
            // Keys with any null part are skipped rather than passed to the orphan check.
            if (key != null && key.sessionId != null && key.direction != null
                    && key.batchId != null) {
                dao.deleteBatchIfOrphan(key.sessionId, key.direction, key.batchId);
            }
        }
    }

    /**
     * Attaches the canonical path of an owned source file to its send record, creating the record
     * if needed. The handle and file are required; the session is checked in sessionInfo.
     */
    public void trackSource(TransferSession session, TransferHandle handle, File ownedSource) {
        if (handle == null || ownedSource == null) {
            throw new IllegalArgumentException("Send handle/source required");
        }
        final SessionInfo info = sessionInfo(session);
        // The timestamp is taken on the calling thread, so queue delay does not shift it.
        final long now = System.currentTimeMillis();
        executeForSession(info.id, () -> {
            final String path;
            try {
                // Resolved on the worker. If it fails, a session error is reported and nothing is
                // written for this source.
                path = ownedSource.getCanonicalPath();
            } catch (IOException error) {
                storageError(HistoryStorageError.Scope.TRANSFER_SESSION, info.id,
                        "SOURCE_METADATA_UNAVAILABLE", "Owned source path could not be read.");
                return;
            }
            // A negative file length is stored as 0. The hash and app package start empty here and
            // can be filled by later item callbacks.
            RecordInput input = new RecordInput(
                    info, handle.getId(), handle.getBatchId(), "SEND",
                    handle.getRelativePath(), Math.max(0L, ownedSource.length()),
                    "", now, "");
            database.runInTransaction(() -> {
                ensureRecord(input);
                // SOURCE_IDENTIFIED is logged only when attachSource reports a changed row.
                if (dao.attachSource(input.recordId, path, now) != 0) {
                    // The row is read again so the event carries the stored peer fields and
                    // transferred bytes.
                    dao.insertEvent(event(dao.findRecord(input.recordId),
                            "SOURCE_IDENTIFIED", now, null));
                }
            });
        });
    }

    @Override
    public void onStateChanged(TransferSession session, TransferSession.State state) {
        final SessionInfo info = sessionInfo(session);
        final long now = System.currentTimeMillis();
        executeForSession(info.id, () -> {
            TransferEvent event = new TransferEvent();
            event.sessionId = info.id;
            event.localPeerId = info.localPeerId;
            event.remotePeerId = info.remotePeerId;
            event.remotePeerName = info.remotePeerName;
            event.type = "SESSION_" + state.name();
            event.occurredAtMs = now;
            dao.insertEvent(event);
        });
    }

    @Override
    public void onBatchStarted(TransferSession session, TransferBatch batch) {
        // The batch row is inserted if absent and then checked; startBatch runs only if the stored
        // expected count matches.
        final BatchInput input = batchInput(session, batch);
        executeForSession(input.session.id, () -> database.runInTransaction(() -> {
            if (!ensureBatch(input, true)) return;
            dao.startBatch(input.session.id, input.direction,
                    input.batchId, input.expectedCount, input.at);
        }));
    }

    @Override
    public void onBatchCompleted(TransferSession session, TransferBatch batch) {
        final BatchInput input = batchInput(session, batch);
        final String outcome;
        // Only the three terminal outcomes are accepted. Any other outcome throws on the calling
        // thread before work is queued.
        switch (batch.getOutcome()) {
            case COMPLETED:
                outcome = "COMPLETED";
                break;
            case CANCELLED:
                outcome = "CANCELLED";
                break;
            case PARTIAL_CANCELLED:
                outcome = "PARTIAL_CANCELLED";
                break;
            default:
                throw new IllegalArgumentException("Terminal batch outcome required");
        }
        executeForSession(input.session.id, () -> database.runInTransaction(() -> {
            if (!ensureBatch(input, false)) return;
            dao.completeBatch(
                    input.session.id, input.direction, input.batchId,
                    input.expectedCount, outcome, input.at);
        }));
    }

    @Override
    public void onBatchFailed(
            TransferSession session, TransferBatch batch, IOException error) {
        final BatchInput input = batchInput(session, batch);
        // The exception is classified on the calling thread; only the resulting code, type and
        // message reach the worker.
        final FailureDetail failure = FailureDetail.from(error);
        executeForSession(input.session.id, () -> database.runInTransaction(() -> {
            if (!ensureBatch(input, false)) return;
            dao.failBatch(input.session.id, input.direction, input.batchId,
                    input.expectedCount, failure.code, failure.type,
                    failure.message, input.at);
        }));
    }

    @Override
    public void onStarted(TransferSession session, TransferItem item) {
        // Creates the record if needed and refreshes its size and hash before marking it started.
        final RecordInput input = input(session, item);
        executeForSession(input.session.id, () -> database.runInTransaction(() -> {
            ensureRecord(input);
            dao.refreshMetadata(input.recordId, input.size, input.sha, input.at);
            // STARTED is logged only when start reports a changed row, so a repeated start call
            // adds no second event.
            if (dao.start(input.recordId, input.size, input.sha, input.at) != 0) {
                dao.insertEvent(event(dao.findRecord(input.recordId),
                        "STARTED", input.at, null));
            }
        }));
    }

    @Override
    public void onProgress(TransferSession session, TransferItem item, long transferred) {
        final RecordInput input = input(session, item);
        // A get followed by putIfAbsent lets two threads racing on a new record end up sharing one
        // slot.
        ProgressSlot slot = progress.get(input.recordId);
        if (slot == null) {
            slot = new ProgressSlot();
            ProgressSlot previous = progress.putIfAbsent(input.recordId, slot);
            if (previous != null) {
                slot = previous;
            }
        }
        synchronized (slot) {
            // Keep the newest progress; at most one write is scheduled per interval.
            if (slot.input == null || transferred > slot.bytes) {
                slot.input = input;
                slot.bytes = Math.max(0L, transferred);
            }
            // Reports arriving while a write is pending only update the slot and do not schedule
            // more work.
            if (!slot.scheduled) {
                slot.scheduled = true;
                final ProgressSlot pending = slot;
                try {
                    // The delayed task drains the slot, which also removes it from the map, so the
                    // next report starts a new slot and a new window.
                    io.schedule(() -> {
                        final ProgressValue value = drainProgress(input.recordId, pending);
                        guarded(HistoryStorageError.Scope.TRANSFER_SESSION, input.session.id,
                                () -> database.runInTransaction(() -> persistProgress(value)));
                    }, PROGRESS_INTERVAL_MS, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException error) {
                    // The flag is cleared so a later report can try to schedule again; the
                    // rejection is reported as a global database failure.
                    slot.scheduled = false;
                    storageError(HistoryStorageError.Scope.GLOBAL_DATABASE, "",
                            "HISTORY_UNAVAILABLE", "Transfer history worker is unavailable.");
                }
            }
        }
    }

    @Override
    public void onCompleted(TransferSession session, TransferReceipt receipt) {
        // A null receipt throws. A receipt that does not confirm persisted receiver bytes is
        // recorded as a FAILED transfer instead of a completion.
        if (receipt == null) throw new IllegalArgumentException("Real receiver receipt required");
        final RecordInput input = input(session, receipt.getItem());
        if (!receipt.isReceiverPersisted()) {
            finish(input, "FAILED", new FailureDetail(
                    "INVALID_RECEIPT", "Receipt",
                    "Receipt did not confirm persisted receiver bytes."));
            return;
        }
        // Receipt paths are read here; the database work runs on the history worker.
        final String path = receipt.getFile().getAbsolutePath();
        final String actualPath = receipt.getReceiverRelativePath();
        // Pending progress is removed here and written first in the completion transaction, so it
        // is stored before the COMPLETED update.
        final ProgressValue value = takePendingProgress(input.recordId);
        executeForSession(input.session.id, () -> database.runInTransaction(() -> {
            persistProgress(value);
            ensureRecord(input);
            // COMPLETED is logged only when complete reports a changed row.
            if (dao.complete(input.recordId, input.size, input.sha, path, actualPath,
                    input.at) != 0) {
                dao.insertEvent(event(dao.findRecord(input.recordId),
                        "COMPLETED", input.at, null));
            }
        }));
    }

    /**
     * Records a completed external-protocol transfer under the prefix and peer name given here;
     * the session id must start with that prefix followed by a colon.
     */
    public void recordShareitCompletion(String sessionId, String recordId,
            boolean sent, File file, long bytes) {
        recordExternalCompletion("shareit", "SHAREit", sessionId, recordId,
                sent, file, bytes);
    }

    /** Records a completed Web upload and waits until it has been stored. */
    public void recordWebReceive(String sessionId, String itemId,
            MultipartUpload.ReceivedFile stored, long startedAtMs, long completedAtMs,
            String appPackageName) throws IOException {
        // The session id must start with "web:", the item id must be non-empty and the upload
        // object must be present; otherwise this throws IllegalArgumentException.
        if (sessionId == null || !sessionId.startsWith("web:") || itemId == null
                || itemId.isEmpty() || stored == null) {
            throw new IllegalArgumentException("Verified Web upload identity required");
        }
        // The stored file must exist, its length must equal the declared byte count, and the hash
        // must be exactly 64 hex digits. Failing that, a session error is published and an
        // IOException is thrown.
        if (stored.file == null || !stored.file.isFile() || stored.bytes < 0
                || stored.file.length() != stored.bytes || stored.sha256 == null
                || !stored.sha256.matches("[0-9a-fA-F]{64}")) {
            storageError(HistoryStorageError.Scope.TRANSFER_SESSION, sessionId,
                    "WEB_RECEIVE_UNAVAILABLE", "The completed Web upload is unavailable.");
            throw new IOException("The completed Web upload is unavailable");
        }

        TransferRecord record = new TransferRecord();
        // Uses the same id pattern as listener records, so session "web:s1" and item "7" give
        // "web:s1:RECEIVE:7".
        record.recordId = sessionId + ":RECEIVE:" + itemId;
        record.sessionId = sessionId;
        record.itemId = itemId;
        record.remotePeerName = "Web browser";
        record.direction = "RECEIVE";
        record.relativePath = stored.fileName;
        record.actualRelativePath = stored.fileName;
        record.actualPath = stored.file.getAbsolutePath();
        // The "unknown" result from the analytics sanitizer is stored as an empty package name.
        String safePackage = TransferAnalytics.safePackageName(appPackageName);
        record.appPackageName = "unknown".equals(safePackage)
                ? "" : safePackage;
        record.sizeBytes = stored.bytes;
        record.transferredBytes = stored.bytes;
        record.sha256 = stored.sha256;
        record.status = "COMPLETED";
        record.receiverPersisted = true;
        // A negative start becomes 0, and the end is never earlier than the start. Start 9000 with
        // completion 8000 gives an end of 9000; start 0 with completion 5000 gives a creation time
        // of 5000.
        record.startedAtMs = Math.max(0L, startedAtMs);
        record.endedAtMs = Math.max(record.startedAtMs, completedAtMs);
        record.createdAtMs = record.startedAtMs > 0L
                ? record.startedAtMs : record.endedAtMs;
        record.updatedAtMs = record.endedAtMs;

        Future<?> write;
        try {
            // Submitted directly instead of through execute, so the caller receives a Future and a
            // failure comes back as ExecutionException rather than being absorbed by guarded.
            write = io.submit(() -> database.runInTransaction(() -> {
                // When insertRecord returns -1, no event is written, and the method still returns
                // normally.
                if (dao.insertRecord(record) != -1L) {
                    dao.insertEvent(event(record,
                            "WEB_RECEIVE_STORED", record.endedAtMs, null));
                }
            }));
        } catch (RejectedExecutionException error) {
            storageError(HistoryStorageError.Scope.GLOBAL_DATABASE, "",
                    "HISTORY_UNAVAILABLE", "Transfer history worker is unavailable.");
            throw new IOException("Transfer history worker is unavailable", error);
        }
        boolean interrupted = false;
        try {
            // The loop keeps waiting until the write has finished, whether it succeeded or failed.
            while (true) {
                try {
                    // Waits for the write even when interrupted; the interrupt is restored afterwards.
                    write.get();
                    return;
                } catch (InterruptedException ignored) {
                    interrupted = true;
                } catch (ExecutionException error) {
                    // The failure is published for this session, and the worker's exception cause
                    // is attached to the thrown IOException.
                    storageError(HistoryStorageError.Scope.TRANSFER_SESSION, sessionId,
                            "HISTORY_STORAGE_FAILED",
                            "The completed Web upload could not be saved.");
                    throw new IOException("The completed Web upload could not be saved",
                            error.getCause());
                }
            }
        } finally {
            // The interrupt is set again only after the write has settled.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stores a file completed by an external protocol as one completed record. */
    private void recordExternalCompletion(String prefix, String peerName,
            String sessionId, String itemId, boolean sendDirection,
            File file, long bytes) {
        // Unlike the Web path, this one is fire-and-forget: after validation the write is only
        // queued, and later storage failures reach observeErrors alone.
        if (sessionId == null || !sessionId.startsWith(prefix + ":")
                || itemId == null || itemId.isEmpty()
                || file == null || bytes < 0L) {
            throw new IllegalArgumentException(
                    "A settled external transfer file is required");
        }
        TransferRecord record = new TransferRecord();
        // The direction string is part of the record id, so a send and a receive of the same item
        // id get separate rows.
        record.direction = sendDirection ? "SEND" : "RECEIVE";
        record.recordId = sessionId + ":" + record.direction + ":" + itemId;
        record.sessionId = sessionId;
        record.itemId = itemId;
        record.remotePeerName = peerName;
        record.relativePath = file.getName();
        record.actualRelativePath = file.getName();
        record.actualPath = file.getAbsolutePath();
        record.sizeBytes = bytes;
        record.transferredBytes = bytes;
        record.status = "COMPLETED";
        // Only received files are marked as persisted by the receiver. No hash or start time is
        // set on these records.
        record.receiverPersisted = !sendDirection;
        // The completion time is taken when this method is called, not when the external transfer
        // ended.
        record.endedAtMs = System.currentTimeMillis();
        record.createdAtMs = record.endedAtMs;
        record.updatedAtMs = record.endedAtMs;
        executeForSession(sessionId, () -> database.runInTransaction(() -> {
            if (dao.insertRecord(record) != -1L) {
                // The event type is the prefix in upper case with hyphens turned into underscores,
                // plus a direction suffix; prefix "ab-c" with a send gives "AB_C_FILE_SERVED".
                String type = prefix.toUpperCase(Locale.ROOT).replace('-', '_')
                        + (sendDirection ? "_FILE_SERVED" : "_FILE_STORED");
                dao.insertEvent(event(record, type, record.endedAtMs, null));
            }
        }));
    }

    @Override
    public void onFailed(TransferSession session, TransferItem item, IOException error) {
        // A null exception still yields a FAILED record, with the generic TRANSFER_FAILED detail.
        finish(input(session, item), "FAILED",
                FailureDetail.from(error));
    }

    @Override
    public void onCancelled(TransferSession session, TransferItem item) {
        // Cancellation is stored as a terminal status with a fixed cancellation detail.
        finish(input(session, item), "CANCELLED",
                new FailureDetail("CANCELLED", "Cancellation",
                        "Transfer was cancelled or its session was closed."));
    }

    @Override
    public void onCancelling(TransferSession session, TransferItem item) {
        final RecordInput input = input(session, item);
        final ProgressValue value = takePendingProgress(input.recordId);
        executeForSession(input.session.id, () -> database.runInTransaction(() -> {
            persistProgress(value);
            ensureRecord(input);
            if (dao.cancelling(input.recordId, input.at) != 0) {
                dao.insertEvent(event(dao.findRecord(input.recordId),
                        "CANCELLING", input.at, null));
            }
        }));
    }

    /**
     * Shared terminal path for failure, cancellation and an invalid receipt. The status string is
     * used both as the stored status and as the event type.
     */
    private void finish(
            RecordInput input, String status, FailureDetail failure) {
        // Pending progress is taken on the calling thread so the terminal transaction can write it
        // ahead of the status change.
        final ProgressValue value = takePendingProgress(input.recordId);
        executeForSession(input.session.id, () -> database.runInTransaction(() -> {
            persistProgress(value);
            ensureRecord(input);
            dao.refreshMetadata(input.recordId, input.size, input.sha, input.at);
            // The event, with its failure detail, is logged only if terminal reports a changed
            // row.
            if (dao.terminal(input.recordId, status, failure.code,
                    failure.type, failure.message, input.at) != 0) {
                dao.insertEvent(event(dao.findRecord(input.recordId),
                        status, input.at, failure));
            }
        }));
    }

    /**
     * Removes the record's slot outright, so a later progress report starts a fresh slot. Returns
     * null when nothing is pending.
     */
    private ProgressValue takePendingProgress(String recordId) {
        ProgressSlot slot = progress.remove(recordId);
        if (slot == null) return null;
        return drainProgress(recordId, slot);
    }

    /**
     * remove(key, slot) removes the entry only if it still maps to this slot, so a newer slot
     * created by a later report is left in place.
     */
    private ProgressValue drainProgress(String recordId, ProgressSlot slot) {
        synchronized (slot) {
            progress.remove(recordId, slot);
            slot.scheduled = false;
            // A snapshot is taken under the slot lock, so the write uses a consistent input and
            // byte count.
            return slot.input == null ? null
                    : new ProgressValue(slot.input, slot.bytes);
        }
    }

    /**
     * Must run inside a transaction. A null value, meaning nothing was pending, writes nothing.
     */
    private void persistProgress(ProgressValue value) {
        if (value == null) return;
        final RecordInput input = value.input;
        ensureRecord(input);
        dao.refreshMetadata(input.recordId, input.size, input.sha, input.at);
        // Bytes are capped at the item size: size 1000 with 1200 reported stores 1000, and size 0
        // always stores 0.
        if (dao.progress(input.recordId,
                Math.min(value.bytes, input.size), input.at) != 0) {
            dao.insertEvent(event(dao.findRecord(input.recordId),
                    "PROGRESS", input.at, null));
        }
    }

    /**
     * Builds a full row from the input and inserts it; the insert result is not checked, and later
     * updates address the row by its id.
     */
    private void ensureRecord(RecordInput input) {
        TransferRecord record = new TransferRecord();
        record.recordId = input.recordId;
        record.sessionId = input.session.id;
        record.batchId = input.batchId;
        record.itemId = input.itemId;
        record.localPeerId = input.session.localPeerId;
        record.remotePeerId = input.session.remotePeerId;
        record.remotePeerName = input.session.remotePeerName;
        record.direction = input.direction;
        record.relativePath = input.path;
        record.appPackageName = input.appPackageName;
        record.sizeBytes = input.size;
        record.sha256 = input.sha;
        record.createdAtMs = input.at;
        record.updatedAtMs = input.at;
        dao.insertRecord(record);
        // A non-empty app package is also applied through attachAppPackage, so it reaches a row
        // that already existed before this insert.
        if (!input.appPackageName.isEmpty()) {
            dao.attachAppPackage(input.recordId, input.appPackageName, input.at);
        }
    }

    /**
     * Inserts the batch row, then reads back the stored row. Returns false after publishing
     * BATCH_METADATA_MISMATCH when the row is missing or its expected count differs, and the
     * caller then skips its update.
     */
    private boolean ensureBatch(BatchInput input, boolean started) {
        TransferBatchRecord record = new TransferBatchRecord();
        record.sessionId = input.session.id;
        record.direction = input.direction;
        record.batchId = input.batchId;
        record.localPeerId = input.session.localPeerId;
        record.remotePeerId = input.session.remotePeerId;
        record.remotePeerName = input.session.remotePeerName;
        record.expectedCount = input.expectedCount;
        record.createdAtMs = input.at;
        // Only the start callback sets a start time; a batch first seen at completion or failure
        // keeps 0.
        record.startedAtMs = started ? input.at : 0L;
        record.updatedAtMs = input.at;
        dao.insertBatch(record);
        TransferBatchRecord persisted = dao.findBatch(
                input.session.id, input.direction, input.batchId);
        if (persisted == null || persisted.expectedCount != input.expectedCount) {
            storageError(HistoryStorageError.Scope.TRANSFER_SESSION,
                    input.session.id, "BATCH_METADATA_MISMATCH",
                    "Transfer group metadata could not be matched to its history.");
            return false;
        }
        return true;
    }

    /**
     * Copies the identity and transferred bytes from the record passed in; callers pass a freshly
     * read row, so the event shows the value after the update. Without failure detail, the error
     * fields stay unset.
     */
    private static TransferEvent event(TransferRecord record, String type,
            long at, FailureDetail failure) {
        TransferEvent event = new TransferEvent();
        event.recordId = record.recordId;
        event.sessionId = record.sessionId;
        event.localPeerId = record.localPeerId;
        event.remotePeerId = record.remotePeerId;
        event.remotePeerName = record.remotePeerName;
        event.type = type;
        event.transferredBytes = record.transferredBytes;
        event.occurredAtMs = at;
        if (failure != null) {
            event.errorCode = failure.code;
            event.errorType = failure.type;
            event.errorMessage = failure.message;
        }
        return event;
    }

    /**
     * A null item throws. The direction is the enum name, a negative size is stored as 0, and the
     * timestamp is taken now on the calling thread.
     */
    private RecordInput input(TransferSession session, TransferItem item) {
        if (item == null) throw new IllegalArgumentException("Real transfer item required");
        return new RecordInput(
                sessionInfo(session),
                item.getId(),
                item.getBatchId(),
                item.getDirection().name(),
                item.getRelativePath(),
                Math.max(0L, item.getSize()),
                item.getSha256(),
                System.currentTimeMillis(),
                item.getAppPackageName());
    }

    private BatchInput batchInput(TransferSession session, TransferBatch batch) {
        // A batch needs an id, a direction and an expected count from 1 to 10000; anything else
        // throws before work is queued.
        if (batch == null || batch.getId() == null || batch.getId().isEmpty()
                || batch.getDirection() == null || batch.getExpectedCount() < 1
                || batch.getExpectedCount() > 10000) {
            throw new IllegalArgumentException("Real transport group required");
        }
        return new BatchInput(
                sessionInfo(session),
                batch.getId(),
                batch.getDirection().name(),
                batch.getExpectedCount(),
                System.currentTimeMillis());
    }

    /**
     * The first callback for a session object assigns a random UUID and reads the peer ids and
     * name once. Later callbacks reuse them while the same object stays reachable.
     */
    private SessionInfo sessionInfo(TransferSession session) {
        if (session == null) throw new IllegalArgumentException("Authenticated transfer session required");
        synchronized (sessions) {
            SessionInfo existing = sessions.get(session);
            if (existing == null) {
                sessions.put(session, existing = new SessionInfo(UUID.randomUUID().toString(),
                        session.getLocalPeer().getId(),
                        session.getRemotePeer().getId(),
                        session.getRemotePeer().getDisplayName()));
            }
            return existing;
        }
    }

    /** Work whose failures are attributed to the database as a whole. */
    private void executeForDatabase(Runnable operation) {
        execute(HistoryStorageError.Scope.GLOBAL_DATABASE, "", operation);
    }

    /** Work started by a history action such as deletion. */
    private void executeForHistoryOperation(Runnable operation) {
        execute(HistoryStorageError.Scope.HISTORY_OPERATION, "", operation);
    }

    /** Work whose failures are attributed to one transfer session. */
    private void executeForSession(String sessionId, Runnable operation) {
        execute(HistoryStorageError.Scope.TRANSFER_SESSION, sessionId, operation);
    }

    /**
     * A rejection is reported with the global database scope, whatever scope the caller asked for.
     */
    private void execute(HistoryStorageError.Scope scope, String sessionId, Runnable operation) {
        try {
            io.execute(() -> guarded(scope, sessionId, operation));
        } catch (RejectedExecutionException error) {
            storageError(HistoryStorageError.Scope.GLOBAL_DATABASE, "",
                    "HISTORY_UNAVAILABLE", "Transfer history worker is unavailable.");
        }
    }

    /** Runs the operation and reports runtime failures instead of rethrowing them. */
    private void guarded(
            HistoryStorageError.Scope scope, String sessionId, Runnable operation) {
        try {
            operation.run();
        } catch (RuntimeException error) {
            storageError(scope, sessionId, "HISTORY_STORAGE_FAILED",
                    "Transfer history could not be saved (" + error.getClass().getSimpleName() + ").");
        }
    }

    /**
     * Once a global failure has been published, session and history-operation failures are
     * dropped. LiveData postValue may pass only the latest of several quick posts to observers.
     */
    private void storageError(
            HistoryStorageError.Scope scope, String sessionId, String category, String message) {
        synchronized (errorPublication) {
            // After a global database failure, only further global failures are published.
            if (globalDatabaseFailurePublished
                    && scope != HistoryStorageError.Scope.GLOBAL_DATABASE) return;
            if (scope == HistoryStorageError.Scope.GLOBAL_DATABASE) {
                globalDatabaseFailurePublished = true;
            }
            errors.postValue(new HistoryStorageError(
                    scope, sessionId, category, message, System.currentTimeMillis()));
        }
    }

    /** Lower-case failure code for analytics. */
    public static String analyticsFailureCode(IOException error) {
        // For example, a SocketTimeoutException gives "timeout", and a null exception gives
        // "transfer_failed".
        return FailureDetail.from(error).code.toLowerCase(Locale.ROOT);
    }

    public TransferListener listener() { return this; }

    /**
     * Session identity captured once by sessionInfo and copied into every record and event of that
     * session.
     */
    private static final class SessionInfo {
        final String id;
        final String localPeerId;
        final String remotePeerId;
        final String remotePeerName;

        SessionInfo(String id, String localPeerId,
                String remotePeerId, String remotePeerName) {
            this.id = id;
            this.localPeerId = localPeerId;
            this.remotePeerId = remotePeerId;
            this.remotePeerName = remotePeerName;
        }
    }

    /**
     * Immutable snapshot of one item callback, built on the calling thread and used later on the
     * worker.
     */
    private static final class RecordInput {
        final SessionInfo session;
        final String recordId;
        final String itemId;
        final String batchId;
        final String direction;
        final String path;
        final long size;
        final String sha;
        final long at;
        final String appPackageName;

        RecordInput(SessionInfo session, String itemId, String batchId, String direction,
                String path, long size, String sha, long at, String appPackageName) {
            this.session = session;
            // The record id joins session id, direction and item id, such as "<uuid>:SEND:item1",
            // so the same item in each direction gets its own row.
            this.recordId = session.id + ":" + direction + ":" + itemId;
            this.itemId = itemId;
            this.batchId = batchId;
            this.direction = direction;
            this.path = path;
            this.size = size;
            this.sha = sha;
            this.at = at;
            // A null package becomes empty, which is what ensureRecord checks before attaching
            // one.
            this.appPackageName = appPackageName == null ? "" : appPackageName;
        }
    }

    /**
     * The newest progress taken from a slot, written by persistProgress.
     */
    private static final class ProgressValue {
        final RecordInput input;
        final long bytes;

        ProgressValue(RecordInput input, long bytes) {
            this.input = input;
            this.bytes = bytes;
        }
    }

    /**
     * Mutable progress state for one record. Its fields are read and written only while holding
     * the slot's own monitor.
     */
    private static final class ProgressSlot {
        RecordInput input;
        long bytes;
        boolean scheduled;
    }

    /**
     * Error code, exception type and user-facing message stored with failed records, batches and
     * their events.
     */
    private static final class FailureDetail {
        final String code;
        final String type;
        final String message;

        FailureDetail(String code, String type, String message) {
            this.code = code;
            this.type = type;
            this.message = message;
        }

        /**
         * Checks run in a fixed order and the first match wins. A message "read timed out while
         * hashing" yields TIMEOUT rather than HASH_MISMATCH; "declared length differs" yields
         * LENGTH_MISMATCH.
         */
        static FailureDetail from(IOException error) {
            if (error == null) {
                return new FailureDetail("TRANSFER_FAILED",
                        IOException.class.getSimpleName(), "Transfer failed.");
            }
            String type = error.getClass().getSimpleName();
            // Matching is done on the lower-cased message; a null message matches none of the text
            // checks, leaving only the type checks.
            String text = error.getMessage() == null
                    ? "" : error.getMessage().toLowerCase(Locale.ROOT);
            if (error instanceof SocketTimeoutException
                    || text.contains("timed out")) {
                return new FailureDetail("TIMEOUT", type,
                        "Transfer or receiver acknowledgment timed out.");
            }
            if (text.contains("source changed") || text.contains("source grew")) {
                return new FailureDetail("SOURCE_CHANGED", type,
                        "Owned source changed during transfer.");
            }
            if (text.contains("sha256") || text.contains("hash")) {
                return new FailureDetail("HASH_MISMATCH", type,
                        "File hash verification failed.");
            }
            if (text.contains("traversal") || text.contains("unsafe")
                    || text.contains("escapes") || text.contains("contains a link")) {
                return new FailureDetail("DESTINATION_REJECTED", type,
                        "Unsafe receive destination was rejected.");
            }
            if (text.contains("length") || text.contains("declared")) {
                return new FailureDetail("LENGTH_MISMATCH", type,
                        "Transferred length did not match its metadata.");
            }
            if (text.contains("acknowledgment")) {
                return new FailureDetail("INVALID_RECEIPT", type,
                        "Receiver persistence acknowledgment was invalid.");
            }
            if (error instanceof FileNotFoundException
                    || text.contains("permission") || text.contains("storage")) {
                return new FailureDetail("FILE_UNAVAILABLE", type,
                        "Owned source or receive storage was unavailable.");
            }
            // SocketTimeoutException is a subclass of InterruptedIOException, but it has already
            // matched TIMEOUT above; other interrupted IO ends up here.
            if (error instanceof InterruptedIOException) {
                return new FailureDetail("INTERRUPTED", type,
                        "Transfer was interrupted.");
            }
            Throwable cause = error;
            // Checks the exception and up to four nested causes, five levels in all, for an
            // end-of-stream or socket failure.
            for (int depth = 0; cause != null && depth < 5; depth++, cause = cause.getCause()) {
                if (cause instanceof EOFException
                        || cause instanceof SocketException) {
                    return new FailureDetail("DISCONNECTED", type,
                            "Peer disconnected before a terminal result.");
                }
            }
            // Fallback when no message keyword or exception type matched.
            return new FailureDetail("TRANSFER_IO", type,
                    "Transfer failed during file or network IO.");
        }
    }

    /**
     * Immutable snapshot of one batch callback, including the time it was captured on the calling
     * thread.
     */
    private static final class BatchInput {
        final SessionInfo session;
        final String batchId;
        final String direction;
        final int expectedCount;
        final long at;

        BatchInput(SessionInfo session, String batchId,
                String direction, int expectedCount, long at) {
            this.session = session;
            this.batchId = batchId;
            this.direction = direction;
            this.expectedCount = expectedCount;
            this.at = at;
        }
    }
}
