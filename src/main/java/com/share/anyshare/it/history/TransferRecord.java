/*
 * Maps one row of transfer_records: one item moving between a local and a remote peer within a
 * session and batch. The row holds the item's requested and actual paths, size, bytes done,
 * SHA-256 text, status, timestamps and error fields. Every string field starts as "" rather than
 * null, which matches the NOT NULL columns.
 */
package com.share.anyshare.it.history;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;

@Entity(
        tableName = "transfer_records",
        indices = {
                @Index({"status", "direction"}),
                @Index({"remotePeerId", "createdAtMs"}),
                @Index({"createdAtMs"}),
                @Index({"sessionId"}),
                @Index({"sessionId", "direction", "batchId"})
        }
)
public final class TransferRecord {
    // status starts as QUEUED below. The column is plain TEXT, so nothing in the schema limits it
    // to these six values.
    public static final String QUEUED = "QUEUED";
    public static final String TRANSFERRING = "TRANSFERRING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String CANCELLED = "CANCELLED";
    public static final String CANCELLING = "CANCELLING";

    // Text values meant for direction, which the schema likewise stores as free TEXT.
    public static final String SEND = "SEND";
    public static final String RECEIVE = "RECEIVE";

    @androidx.room.PrimaryKey
    @NonNull
    public String recordId = "";

    @NonNull
    public String sessionId = "";
    // The column default '' must match the DEFAULT '' in the CREATE statement and the validation
    // entry, or opening an existing database fails.
    @NonNull
    @ColumnInfo(defaultValue = "")
    public String batchId = "";

    @NonNull
    public String itemId = "";


    @NonNull
    public String localPeerId = "";
    @NonNull
    public String remotePeerId = "";
    @NonNull
    public String remotePeerName = "";


    @NonNull
    public String direction = "";

    @NonNull
    public String relativePath = "";
    @NonNull
    public String actualRelativePath = "";
    @NonNull
    public String actualPath = "";
    @NonNull
    @ColumnInfo(defaultValue = "")
    public String appPackageName = "";


    public long sizeBytes;
    public long transferredBytes;
    @NonNull
    public String sha256 = "";


    @NonNull
    public String status = QUEUED;

    // Stored as INTEGER 0 or 1 in the receiverPersisted column.
    public boolean receiverPersisted;


    public long createdAtMs;
    public long startedAtMs;
    public long updatedAtMs;

    public long endedAtMs;

    @NonNull
    public String errorCode = "";

    @NonNull
    public String errorType = "";

    @NonNull
    public String errorMessage = "";

}
