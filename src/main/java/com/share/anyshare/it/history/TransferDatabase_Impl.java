/*
 * Sets up the SQLite store for transfer history through Room. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates the three tables, drops them, checks their shape on open
 * and passes lifecycle events to registered callbacks. The tables are transfer_records keyed by
 * recordId, transfer_events whose nullable recordId points at a record, and transfer_batches keyed
 * by session, direction and batch. Each CREATE statement must agree with the TableInfo built in
 * onValidateSchema, or opening an existing file fails. The invalidation tracker watches the same
 * three tables, clearAllTables empties them, and history hands out one shared DAO.
 */
package com.share.anyshare.it.history;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete TransferDatabase whose only state of its own is the lazily built DAO below.
 */
public final class TransferDatabase_Impl extends TransferDatabase {
    /**
     * Volatile so that a DAO built under the lock in history is seen fully constructed by threads
     * that read this field without locking.
     */
    private volatile HistoryDao _historyDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The 3 passed to the delegate is the schema version. RoomOpenHelper checks the two hash
        // strings after the delegate against the hash stored in room_master_table when an existing
        // file opens.
        RoomOpenHelper openHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Runs only when the file has no schema yet. batchId and appPackageName carry
                // DEFAULT '' so inserts that leave them out still satisfy NOT NULL, and
                // onValidateSchema expects exactly that default text.
                db.execSQL("CREATE TABLE IF NOT EXISTS `transfer_records` ("
                        + "`recordId` TEXT NOT NULL, "
                        + "`sessionId` TEXT NOT NULL, "
                        + "`batchId` TEXT NOT NULL DEFAULT '', "
                        + "`itemId` TEXT NOT NULL, "
                        + "`localPeerId` TEXT NOT NULL, "
                        + "`remotePeerId` TEXT NOT NULL, "
                        + "`remotePeerName` TEXT NOT NULL, "
                        + "`direction` TEXT NOT NULL, "
                        + "`relativePath` TEXT NOT NULL, "
                        + "`actualRelativePath` TEXT NOT NULL, "
                        + "`actualPath` TEXT NOT NULL, "
                        + "`appPackageName` TEXT NOT NULL DEFAULT '', "
                        + "`sizeBytes` INTEGER NOT NULL, "
                        + "`transferredBytes` INTEGER NOT NULL, "
                        + "`sha256` TEXT NOT NULL, "
                        + "`status` TEXT NOT NULL, "
                        + "`receiverPersisted` INTEGER NOT NULL, "
                        + "`createdAtMs` INTEGER NOT NULL, "
                        + "`startedAtMs` INTEGER NOT NULL, "
                        + "`updatedAtMs` INTEGER NOT NULL, "
                        + "`endedAtMs` INTEGER NOT NULL, "
                        + "`errorCode` TEXT NOT NULL, "
                        + "`errorType` TEXT NOT NULL, "
                        + "`errorMessage` TEXT NOT NULL, "
                        + "PRIMARY KEY(`recordId`))");
                // Each index created here needs a matching entry in recordsIndexes in
                // onValidateSchema, with the same name and columns in the same order, or the next
                // open fails validation.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_records_status_direction` ON `transfer_records` (`status`, `direction`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_records_remotePeerId_createdAtMs` ON `transfer_records` (`remotePeerId`, `createdAtMs`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_records_createdAtMs` ON `transfer_records` (`createdAtMs`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_records_sessionId` ON `transfer_records` (`sessionId`)");
                // These three columns are the same triple that forms the primary key of
                // transfer_batches, so the records of one batch can be looked up with the key of
                // that batch.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_records_sessionId_direction_batchId` ON `transfer_records` (`sessionId`, `direction`, `batchId`)");
                // SQLite assigns eventId through AUTOINCREMENT. recordId is the only nullable
                // column, so an event can exist with no record. When it is set it must name an
                // existing record, and ON DELETE RESTRICT blocks deleting a record while events
                // still point at it.
                db.execSQL("CREATE TABLE IF NOT EXISTS `transfer_events` ("
                        + "`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "`recordId` TEXT, "
                        + "`sessionId` TEXT NOT NULL, "
                        + "`localPeerId` TEXT NOT NULL, "
                        + "`remotePeerId` TEXT NOT NULL, "
                        + "`remotePeerName` TEXT NOT NULL, "
                        + "`type` TEXT NOT NULL, "
                        + "`transferredBytes` INTEGER NOT NULL, "
                        + "`occurredAtMs` INTEGER NOT NULL, "
                        + "`errorCode` TEXT NOT NULL, "
                        + "`errorType` TEXT NOT NULL, "
                        + "`errorMessage` TEXT NOT NULL, "
                        + "FOREIGN KEY(`recordId`) REFERENCES `transfer_records`(`recordId`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                // Indexes the child column of the foreign key, so SQLite can find the referencing
                // events without scanning the table when a record is deleted.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_events_recordId` ON `transfer_events` (`recordId`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_events_occurredAtMs` ON `transfer_events` (`occurredAtMs`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_events_sessionId_occurredAtMs` ON `transfer_events` (`sessionId`, `occurredAtMs`)");
                // With a composite key the same batchId may repeat across sessions or directions,
                // but each (sessionId, direction, batchId) triple can appear only once.
                db.execSQL("CREATE TABLE IF NOT EXISTS `transfer_batches` ("
                        + "`sessionId` TEXT NOT NULL, "
                        + "`direction` TEXT NOT NULL, "
                        + "`batchId` TEXT NOT NULL, "
                        + "`localPeerId` TEXT NOT NULL, "
                        + "`remotePeerId` TEXT NOT NULL, "
                        + "`remotePeerName` TEXT NOT NULL, "
                        + "`expectedCount` INTEGER NOT NULL, "
                        + "`status` TEXT NOT NULL, "
                        + "`createdAtMs` INTEGER NOT NULL, "
                        + "`startedAtMs` INTEGER NOT NULL, "
                        + "`updatedAtMs` INTEGER NOT NULL, "
                        + "`endedAtMs` INTEGER NOT NULL, "
                        + "`errorCode` TEXT NOT NULL, "
                        + "`errorType` TEXT NOT NULL, "
                        + "`errorMessage` TEXT NOT NULL, "
                        + "PRIMARY KEY(`sessionId`, `direction`, `batchId`))");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_batches_sessionId_createdAtMs` ON `transfer_batches` (`sessionId`, `createdAtMs`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_batches_status` ON `transfer_batches` (`status`)");
                // Room's bookkeeping table. The single row written next stores the identity hash
                // that later opens compare with the one given to RoomOpenHelper.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps the table at one row even if the statement runs again
                // against a file that already holds that row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd405e3bd4842b4db438baab409ec12d4')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Only the three data tables are dropped and room_master_table stays. After the
                // drops, registered callbacks hear of the wipe through onDestructiveMigration.
                db.execSQL("DROP TABLE IF EXISTS `transfer_records`");
                db.execSQL("DROP TABLE IF EXISTS `transfer_events`");
                db.execSQL("DROP TABLE IF EXISTS `transfer_batches`");
                // The null check and indexed loop repeat in onCreate and onOpen. Callbacks run in
                // list order and each receives the same db.
                if (TransferDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = TransferDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                        ((RoomDatabase.Callback) TransferDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // Lets registered callbacks react to a newly created database, passing them the
                // same connection the tables were built on.
                if (TransferDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = TransferDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                        ((RoomDatabase.Callback) TransferDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is assigned first so that the invalidation tracker set up below, and
                // every callback, work against this connection.
                TransferDatabase_Impl.this.mDatabase = db;
                // SQLite leaves foreign key enforcement off on each new connection, so this has to
                // run on every open. Without it the recordId link in transfer_events and its
                // RESTRICT rule would go unchecked.
                db.execSQL("PRAGMA foreign_keys = ON");
                // Prepares the tracking that lets observers of the tables named in
                // createInvalidationTracker be told about writes.
                TransferDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (TransferDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = TransferDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                        ((RoomDatabase.Callback) TransferDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Runs before any migration step touches the schema and clears FTS sync triggers,
                // although this schema defines no FTS table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each Column gives name, SQL type, not-null flag, position in the primary key (0
                // when not part of it) and default expression. The capacity 24 equals the column
                // count.
                HashMap<String, TableInfo.Column> recordsColumns = new HashMap<>(24);
                recordsColumns.put("recordId", new TableInfo.Column("recordId", "TEXT", true, 1, null, 1));
                recordsColumns.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, 1));
                // The default "''" must match the DEFAULT '' text in the CREATE statement. The
                // same rule applies to appPackageName.
                recordsColumns.put("batchId", new TableInfo.Column("batchId", "TEXT", true, 0, "''", 1));
                recordsColumns.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 0, null, 1));
                recordsColumns.put("localPeerId", new TableInfo.Column("localPeerId", "TEXT", true, 0, null, 1));
                recordsColumns.put("remotePeerId", new TableInfo.Column("remotePeerId", "TEXT", true, 0, null, 1));
                recordsColumns.put("remotePeerName", new TableInfo.Column("remotePeerName", "TEXT", true, 0, null, 1));
                recordsColumns.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, 1));
                recordsColumns.put("relativePath", new TableInfo.Column("relativePath", "TEXT", true, 0, null, 1));
                recordsColumns.put("actualRelativePath", new TableInfo.Column("actualRelativePath", "TEXT", true, 0, null, 1));
                recordsColumns.put("actualPath", new TableInfo.Column("actualPath", "TEXT", true, 0, null, 1));
                recordsColumns.put("appPackageName", new TableInfo.Column("appPackageName", "TEXT", true, 0, "''", 1));
                recordsColumns.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, 1));
                recordsColumns.put("transferredBytes", new TableInfo.Column("transferredBytes", "INTEGER", true, 0, null, 1));
                recordsColumns.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 0, null, 1));
                recordsColumns.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                recordsColumns.put("receiverPersisted", new TableInfo.Column("receiverPersisted", "INTEGER", true, 0, null, 1));
                recordsColumns.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, 1));
                recordsColumns.put("startedAtMs", new TableInfo.Column("startedAtMs", "INTEGER", true, 0, null, 1));
                recordsColumns.put("updatedAtMs", new TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, 1));
                recordsColumns.put("endedAtMs", new TableInfo.Column("endedAtMs", "INTEGER", true, 0, null, 1));
                recordsColumns.put("errorCode", new TableInfo.Column("errorCode", "TEXT", true, 0, null, 1));
                recordsColumns.put("errorType", new TableInfo.Column("errorType", "TEXT", true, 0, null, 1));
                recordsColumns.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", true, 0, null, 1));
                // No foreign keys leave transfer_records, so the expected set is empty, and any
                // constraint found on the live table would make the comparison fail.
                HashSet<TableInfo.ForeignKey> recordsForeignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> recordsIndexes = new HashSet<>(5);
                recordsIndexes.add(new TableInfo.Index("index_transfer_records_status_direction", false, Arrays.asList("status", "direction")));
                recordsIndexes.add(new TableInfo.Index("index_transfer_records_remotePeerId_createdAtMs", false, Arrays.asList("remotePeerId", "createdAtMs")));
                recordsIndexes.add(new TableInfo.Index("index_transfer_records_createdAtMs", false, Arrays.asList("createdAtMs")));
                recordsIndexes.add(new TableInfo.Index("index_transfer_records_sessionId", false, Arrays.asList("sessionId")));
                recordsIndexes.add(new TableInfo.Index("index_transfer_records_sessionId_direction_batchId", false, Arrays.asList("sessionId", "direction", "batchId")));
                // TableInfo.read takes the live shape from the open database, and equals compares
                // columns, foreign keys and indexes. Validation stops at the first table that
                // differs.
                TableInfo expectedRecordsInfo = new TableInfo("transfer_records", recordsColumns, recordsForeignKeys, recordsIndexes);
                TableInfo foundRecordsInfo = TableInfo.read(db, "transfer_records");
                if (!expectedRecordsInfo.equals(foundRecordsInfo)) {
                    // A false result makes the open fail. The message names the entity class and
                    // prints the expected and found shapes side by side.
                    return new RoomOpenHelper.ValidationResult(false, "transfer_records(com.share.anyshare.it.history.TransferRecord).\n Expected:\n" + expectedRecordsInfo + "\n Found:\n" + foundRecordsInfo);
                }

                HashMap<String, TableInfo.Column> eventsColumns = new HashMap<>(12);
                eventsColumns.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 1, null, 1));
                // recordId is the only column expected to be nullable, which matches the SQL where
                // it has no NOT NULL.
                eventsColumns.put("recordId", new TableInfo.Column("recordId", "TEXT", false, 0, null, 1));
                eventsColumns.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, 1));
                eventsColumns.put("localPeerId", new TableInfo.Column("localPeerId", "TEXT", true, 0, null, 1));
                eventsColumns.put("remotePeerId", new TableInfo.Column("remotePeerId", "TEXT", true, 0, null, 1));
                eventsColumns.put("remotePeerName", new TableInfo.Column("remotePeerName", "TEXT", true, 0, null, 1));
                eventsColumns.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                eventsColumns.put("transferredBytes", new TableInfo.Column("transferredBytes", "INTEGER", true, 0, null, 1));
                eventsColumns.put("occurredAtMs", new TableInfo.Column("occurredAtMs", "INTEGER", true, 0, null, 1));
                eventsColumns.put("errorCode", new TableInfo.Column("errorCode", "TEXT", true, 0, null, 1));
                eventsColumns.put("errorType", new TableInfo.Column("errorType", "TEXT", true, 0, null, 1));
                eventsColumns.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> eventsForeignKeys = new HashSet<>(1);
                // The arguments are table, on-delete rule, on-update rule, child columns and
                // parent columns. RESTRICT is therefore the delete rule and NO ACTION the update
                // rule, as in the CREATE statement.
                eventsForeignKeys.add(new TableInfo.ForeignKey("transfer_records", "RESTRICT", "NO ACTION", Arrays.asList("recordId"), Arrays.asList("recordId")));
                HashSet<TableInfo.Index> eventsIndexes = new HashSet<>(3);
                eventsIndexes.add(new TableInfo.Index("index_transfer_events_recordId", false, Arrays.asList("recordId")));
                eventsIndexes.add(new TableInfo.Index("index_transfer_events_occurredAtMs", false, Arrays.asList("occurredAtMs")));
                eventsIndexes.add(new TableInfo.Index("index_transfer_events_sessionId_occurredAtMs", false, Arrays.asList("sessionId", "occurredAtMs")));
                TableInfo expectedEventsInfo = new TableInfo("transfer_events", eventsColumns, eventsForeignKeys, eventsIndexes);
                TableInfo foundEventsInfo = TableInfo.read(db, "transfer_events");
                if (!expectedEventsInfo.equals(foundEventsInfo)) {
                    return new RoomOpenHelper.ValidationResult(false, "transfer_events(com.share.anyshare.it.history.TransferEvent).\n Expected:\n" + expectedEventsInfo + "\n Found:\n" + foundEventsInfo);
                }

                HashMap<String, TableInfo.Column> batchesColumns = new HashMap<>(15);
                // Positions 1, 2 and 3 follow the order in PRIMARY KEY(sessionId, direction,
                // batchId), so reordering either side breaks the match.
                batchesColumns.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 1, null, 1));
                batchesColumns.put("direction", new TableInfo.Column("direction", "TEXT", true, 2, null, 1));
                batchesColumns.put("batchId", new TableInfo.Column("batchId", "TEXT", true, 3, null, 1));
                batchesColumns.put("localPeerId", new TableInfo.Column("localPeerId", "TEXT", true, 0, null, 1));
                batchesColumns.put("remotePeerId", new TableInfo.Column("remotePeerId", "TEXT", true, 0, null, 1));
                batchesColumns.put("remotePeerName", new TableInfo.Column("remotePeerName", "TEXT", true, 0, null, 1));
                batchesColumns.put("expectedCount", new TableInfo.Column("expectedCount", "INTEGER", true, 0, null, 1));
                batchesColumns.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                batchesColumns.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, 1));
                batchesColumns.put("startedAtMs", new TableInfo.Column("startedAtMs", "INTEGER", true, 0, null, 1));
                batchesColumns.put("updatedAtMs", new TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, 1));
                batchesColumns.put("endedAtMs", new TableInfo.Column("endedAtMs", "INTEGER", true, 0, null, 1));
                batchesColumns.put("errorCode", new TableInfo.Column("errorCode", "TEXT", true, 0, null, 1));
                batchesColumns.put("errorType", new TableInfo.Column("errorType", "TEXT", true, 0, null, 1));
                batchesColumns.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> batchesForeignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> batchesIndexes = new HashSet<>(2);
                batchesIndexes.add(new TableInfo.Index("index_transfer_batches_sessionId_createdAtMs", false, Arrays.asList("sessionId", "createdAtMs")));
                batchesIndexes.add(new TableInfo.Index("index_transfer_batches_status", false, Arrays.asList("status")));
                TableInfo expectedBatchesInfo = new TableInfo("transfer_batches", batchesColumns, batchesForeignKeys, batchesIndexes);
                TableInfo foundBatchesInfo = TableInfo.read(db, "transfer_batches");
                if (!expectedBatchesInfo.equals(foundBatchesInfo)) {
                    return new RoomOpenHelper.ValidationResult(false, "transfer_batches(com.share.anyshare.it.history.TransferBatchRecord).\n Expected:\n" + expectedBatchesInfo + "\n Found:\n" + foundBatchesInfo);
                }
                // All three tables matched, so the message is null.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "d405e3bd4842b4db438baab409ec12d4", "75b571f43b1e34c6a72027a0fa4f8d00");

        // Registers the RoomOpenHelper as the SQLite callback so that create, upgrade and open all
        // run through the delegate above. The factory taken from the configuration builds the
        // actual helper.
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context)
                .name(databaseConfiguration.name)
                .callback(openHelper)
                .build();
        return databaseConfiguration.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no FTS shadow tables and no views, so each
        // tracked name refers to a real table.
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTablesMap = new HashMap<>(0);
        // Observers are told only about changes to these three tables.
        return new InvalidationTracker(this, shadowTablesMap, viewTablesMap,
                "transfer_records",
                "transfer_events",
                "transfer_batches");
    }

    /**
     * Empties every table in one transaction, then checkpoints the WAL and compacts the file. It
     * throws on the main thread before touching the database. If a delete fails,
     * setTransactionSuccessful is skipped and endTransaction rolls the deletes back, but the
     * checkpoint and VACUUM in finally still run.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();

        // 外键检查推迟到事务提交时进行，删除顺序因此不受约束影响
        try {
            super.beginTransaction();

            writableDatabase.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // Events go first, then the records they reference, and last the batches, which no
            // table references by foreign key.
            writableDatabase.execSQL("DELETE FROM `transfer_events`");
            writableDatabase.execSQL("DELETE FROM `transfer_records`");
            writableDatabase.execSQL("DELETE FROM `transfer_batches`");
            super.setTransactionSuccessful();
        } finally {

            // The transaction has to end before VACUUM, because SQLite refuses to VACUUM inside an
            // open transaction.
            super.endTransaction();
            // 将 WAL 中的内容写回主数据库文件
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();

            // If a caller's outer transaction is still open, endTransaction only closed a nested
            // level, so VACUUM is skipped. Otherwise it rebuilds the file and returns the space
            // freed by the deletes.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }



    /**
     * Double-checked locking. The unlocked read serves the usual case, and the second check under
     * the lock stops two threads that both saw null from building two DAOs. Each call therefore
     * returns the same instance for this database.
     */
    @Override
    public HistoryDao history() {
        HistoryDao historyDao;
        if (this._historyDao != null) {
            return this._historyDao;
        }
        synchronized (this) {
            if (this._historyDao == null) {
                this._historyDao = new HistoryDao_Impl(this);
            }
            historyDao = this._historyDao;
        }
        return historyDao;
    }
}
