/*
 * Room database over the transfer record, event and batch tables, at schema version 3. The two
 * migrations step an existing database from version 1 to 2 and from 2 to 3. Room applies a
 * migration only when it is given to the database builder. Without one, an older file cannot be
 * upgraded in place.
 */
package com.share.anyshare.it.history;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(
        entities = {TransferRecord.class, TransferEvent.class, TransferBatchRecord.class},
        version = 3,
        exportSchema = true
)
public abstract class TransferDatabase extends RoomDatabase {
    // Adds batchId to transfer_records and creates transfer_batches. Its columns, primary key and
    // indices match TransferBatchRecord. The index names follow Room's index_<table>_<columns>
    // pattern, so Room's schema check accepts the result.
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override public void migrate(SupportSQLiteDatabase database) {
            // SQLite needs a non-null default to add a NOT NULL column to existing rows. Those
            // rows get an empty batchId.
            database.execSQL(
                    "ALTER TABLE transfer_records "
                            + "ADD COLUMN batchId TEXT NOT NULL DEFAULT ''");
            database.execSQL(
                    "CREATE INDEX IF NOT EXISTS "
                            + "index_transfer_records_sessionId_direction_batchId "
                            + "ON transfer_records (sessionId, direction, batchId)");
            // IF NOT EXISTS lets the statement run without error if the table already exists.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS transfer_batches ("
                            + "sessionId TEXT NOT NULL, direction TEXT NOT NULL, "
                            + "batchId TEXT NOT NULL, localPeerId TEXT NOT NULL, "
                            + "remotePeerId TEXT NOT NULL, "
                            + "remotePeerName TEXT NOT NULL, "
                            + "expectedCount INTEGER NOT NULL, "
                            + "status TEXT NOT NULL, createdAtMs INTEGER NOT NULL, "
                            + "startedAtMs INTEGER NOT NULL, "
                            + "updatedAtMs INTEGER NOT NULL, "
                            + "endedAtMs INTEGER NOT NULL, "
                            + "errorCode TEXT NOT NULL, errorType TEXT NOT NULL, "
                            + "errorMessage TEXT NOT NULL, "
                            + "PRIMARY KEY(sessionId, direction, batchId))");
            database.execSQL(
                    "CREATE INDEX IF NOT EXISTS "
                            + "index_transfer_batches_sessionId_createdAtMs "
                            + "ON transfer_batches (sessionId, createdAtMs)"
            );
            database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_transfer_batches_status "
                            + "ON transfer_batches (status)");
        }
    };


    // Existing rows get an empty appPackageName through the column default.
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override public void migrate(SupportSQLiteDatabase database) {
            database.execSQL(
                    "ALTER TABLE transfer_records "
                            + "ADD COLUMN appPackageName TEXT NOT NULL DEFAULT ''");
        }
    };

    // Room generates the implementation and returns the HistoryDao for this database.
    public abstract HistoryDao history();
}
