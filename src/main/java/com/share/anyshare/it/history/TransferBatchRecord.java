/*
 * Room entity holding one row per transfer batch. A batch is keyed by session, direction and batch
 * id together. Indices support reading a session's batches by creation time and filtering by
 * status.
 */
package com.share.anyshare.it.history;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;

@Entity(
        tableName = "transfer_batches",
        primaryKeys = {"sessionId", "direction", "batchId"},
        indices = {
                @Index({"sessionId", "createdAtMs"}),
                @Index("status")
        }
)
public final class TransferBatchRecord {
    // Batch status values, stored as plain text in the status column. A new row starts as STARTED.
    public static final String STARTED = "STARTED";
    public static final String COMPLETED = "COMPLETED";
    public static final String PARTIAL_CANCELLED = "PARTIAL_CANCELLED";
    public static final String CANCELLED = "CANCELLED";
    public static final String FAILED = "FAILED";

    // Empty-string defaults keep the NOT NULL text columns filled. sessionId, direction and
    // batchId together form the primary key.
    @NonNull public String sessionId = "";
    @NonNull public String direction = "";
    @NonNull public String batchId = "";
    @NonNull public String localPeerId = "";
    @NonNull public String remotePeerId = "";
    @NonNull public String remotePeerName = "";
    public int expectedCount;
    @NonNull public String status = STARTED;
    // Timestamps in milliseconds. They stay 0 until they are assigned.
    public long createdAtMs;
    public long startedAtMs;
    public long updatedAtMs;
    public long endedAtMs;
    @NonNull public String errorCode = "";
    @NonNull public String errorType = "";
    @NonNull public String errorMessage = "";
}
