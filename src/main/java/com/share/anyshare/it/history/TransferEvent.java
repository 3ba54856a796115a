/*
 * Maps one row of transfer_events: a timestamped entry tied to a session and, optionally, to a
 * record, carrying a type, a byte count and error text.
 */
package com.share.anyshare.it.history;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

@Entity(
        tableName = "transfer_events",
        foreignKeys = @ForeignKey(
                entity = TransferRecord.class,
                parentColumns = "recordId",
                childColumns = "recordId",
                onDelete = ForeignKey.RESTRICT
        ),
        indices = {
                @Index({"recordId"}),
                @Index({"occurredAtMs"}),
                @Index({"sessionId", "occurredAtMs"})
        }
)
public final class TransferEvent {
    // A value of zero on a new object lets autoGenerate have SQLite assign the next id on insert.
    @androidx.room.PrimaryKey(autoGenerate = true)
    public long eventId;

    // Unlike every other string here this field is nullable, so an event need not belong to a
    // record. When it is set it must match an existing TransferRecord, and that record cannot be
    // deleted while the event remains.
    public String recordId;
    @NonNull
    public String sessionId = "";
    @NonNull
    public String localPeerId = "";
    @NonNull
    public String remotePeerId = "";
    @NonNull
    public String remotePeerName = "";
    @NonNull
    public String type = "";
    public long transferredBytes;
    public long occurredAtMs;

    @NonNull
    public String errorCode = "";
    @NonNull
    public String errorType = "";
    @NonNull
    public String errorMessage = "";

}
