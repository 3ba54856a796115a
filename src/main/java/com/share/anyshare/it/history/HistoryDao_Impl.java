/*
 * Keeps the transfer history in three SQLite tables through Room: per-file transfer records,
 * per-record events and per-session batches. Writes go through three insert adapters and a set of
 * reusable UPDATE or DELETE statements. Each of those statements moves a row forward only from an
 * allowed earlier status, and callers see the number of rows changed. Reads either return rows
 * once, for callers that block, or return LiveData that re-runs its query whenever its table
 * changes. Batch keys must be read with findBatchKeysForRecords before deleteRecords removes the
 * records, because deleteBatchIfOrphan only removes a batch once no record still points to it.
 */
package com.share.anyshare.it.history;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every query below is built against the one database passed to the constructor. All writes return
 * either a row id or the count of rows that matched, so callers can tell a no-op (0) apart from a
 * real state change without reading the row back.
 */
public final class HistoryDao_Impl extends HistoryDao {
  /**
   * The only database handle. Every adapter, shared statement, transaction and invalidation
   * tracker in this class comes from it, so the methods here must not be used with a different
   * database instance.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR IGNORE statement and the binding for a full TransferRecord. It is used
   * only by insertRecord.
   */
  private final EntityInsertionAdapter<TransferRecord> __insertionAdapterOfTransferRecord;

  /**
   * Holds the INSERT OR ABORT statement and the binding for TransferEvent rows. Unlike the other
   * two adapters, a conflict here raises an error instead of being skipped silently.
   */
  private final EntityInsertionAdapter<TransferEvent> __insertionAdapterOfTransferEvent;

  /**
   * Holds the INSERT OR IGNORE statement for batch rows, so inserting the same batch twice leaves
   * the first row as it was.
   */
  private final EntityInsertionAdapter<TransferBatchRecord> __insertionAdapterOfTransferBatchRecord;

  /**
   * Each SharedSQLiteStatement keeps one compiled statement that calls reuse. A method must
   * acquire it, bind every placeholder, run it and release it, and the release sits in a finally
   * block so the statement is handed back even when execution throws.
   */
  private final SharedSQLiteStatement __preparedStmtOfStartBatch;

  private final SharedSQLiteStatement __preparedStmtOfCompleteBatch;

  private final SharedSQLiteStatement __preparedStmtOfFailBatch;

  private final SharedSQLiteStatement __preparedStmtOfFailInterruptedBatches;

  private final SharedSQLiteStatement __preparedStmtOfRefreshMetadata;

  private final SharedSQLiteStatement __preparedStmtOfStart;

  private final SharedSQLiteStatement __preparedStmtOfCancelling;

  private final SharedSQLiteStatement __preparedStmtOfProgress;

  private final SharedSQLiteStatement __preparedStmtOfComplete;

  private final SharedSQLiteStatement __preparedStmtOfTerminal;

  private final SharedSQLiteStatement __preparedStmtOfAttachSource;

  private final SharedSQLiteStatement __preparedStmtOfAttachAppPackage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBatchIfOrphan;

  /**
   * Builds all adapters and shared statements up front. Their SQL text is fixed here, so any
   * change to a column list or a WHERE clause must be matched by the binding order in the methods
   * that use them.
   */
  public HistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTransferRecord = new EntityInsertionAdapter<TransferRecord>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The 24 placeholders line up with bind positions 1 through 24 in the method below, in
        // this column order. OR IGNORE means a row that breaks a key or unique constraint is
        // skipped without error and the existing row keeps all its values.
        return "INSERT OR IGNORE INTO `transfer_records` (`recordId`,`sessionId`,`batchId`,`itemId`,`localPeerId`,`remotePeerId`,`remotePeerName`,`direction`,`relativePath`,`actualRelativePath`,`actualPath`,`appPackageName`,`sizeBytes`,`transferredBytes`,`sha256`,`status`,`receiverPersisted`,`createdAtMs`,`startedAtMs`,`updatedAtMs`,`endedAtMs`,`errorCode`,`errorType`,`errorMessage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds every field of the record. Each String field turns null into SQL NULL rather than
      // failing, so whether null is allowed is left to the table schema. Primitive fields are
      // bound directly.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TransferRecord entity) {
        // Every nullable string below follows the same pattern: check for null, then call bindNull
        // or bindString at a fixed index. The indexes must stay in step with the column order in
        // createQuery.
        if (entity.recordId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.recordId);
        }
        if (entity.sessionId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.sessionId);
        }
        if (entity.batchId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.batchId);
        }
        if (entity.itemId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.itemId);
        }
        if (entity.localPeerId == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.localPeerId);
        }
        if (entity.remotePeerId == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.remotePeerId);
        }
        if (entity.remotePeerName == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.remotePeerName);
        }
        if (entity.direction == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.direction);
        }
        if (entity.relativePath == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.relativePath);
        }
        if (entity.actualRelativePath == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.actualRelativePath);
        }
        if (entity.actualPath == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.actualPath);
        }
        if (entity.appPackageName == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.appPackageName);
        }
        // sizeBytes and transferredBytes are primitive longs, so they are never NULL in an
        // inserted row. Later updates compare against them with MIN and MAX, which depends on
        // that.
        statement.bindLong(13, entity.sizeBytes);
        statement.bindLong(14, entity.transferredBytes);
        if (entity.sha256 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.sha256);
        }
        if (entity.status == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.status);
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below turn it
        // back with a non-zero test, and observeSummary filters on receiverPersisted = 1.
        final int _tmp = entity.receiverPersisted ? 1 : 0;
        statement.bindLong(17, _tmp);
        // All four timestamps are bound as given. Later updates treat startedAtMs = 0 as "not
        // started yet", so inserting 0 there is what lets start and startBatch set it.
        statement.bindLong(18, entity.createdAtMs);
        statement.bindLong(19, entity.startedAtMs);
        statement.bindLong(20, entity.updatedAtMs);
        statement.bindLong(21, entity.endedAtMs);
        if (entity.errorCode == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.errorCode);
        }
        if (entity.errorType == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.errorType);
        }
        if (entity.errorMessage == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.errorMessage);
        }
      }
    };
    this.__insertionAdapterOfTransferEvent = new EntityInsertionAdapter<TransferEvent>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) turns an eventId of 0 into NULL, so the stored id is then left to the
        // column's own key or default handling. Any non-zero eventId is inserted as given. OR
        // ABORT makes a conflicting row fail the statement with an exception instead of being
        // ignored.
        return "INSERT OR ABORT INTO `transfer_events` (`eventId`,`recordId`,`sessionId`,`localPeerId`,`remotePeerId`,`remotePeerName`,`type`,`transferredBytes`,`occurredAtMs`,`errorCode`,`errorType`,`errorMessage`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TransferEvent entity) {
        // This value goes through nullif in the SQL. For example, an event built with eventId 0 is
        // inserted with a NULL id, while eventId 42 is inserted as 42 and would conflict if 42
        // already exists.
        statement.bindLong(1, entity.eventId);
        if (entity.recordId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.recordId);
        }
        if (entity.sessionId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.sessionId);
        }
        if (entity.localPeerId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.localPeerId);
        }
        if (entity.remotePeerId == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.remotePeerId);
        }
        if (entity.remotePeerName == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.remotePeerName);
        }
        if (entity.type == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.type);
        }
        // transferredBytes and occurredAtMs are primitives, so an event always carries numeric
        // values for them. observeEvents and observeRecentEvents sort on occurredAtMs.
        statement.bindLong(8, entity.transferredBytes);
        statement.bindLong(9, entity.occurredAtMs);
        if (entity.errorCode == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.errorCode);
        }
        if (entity.errorType == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.errorType);
        }
        if (entity.errorMessage == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.errorMessage);
        }
      }
    };
    this.__insertionAdapterOfTransferBatchRecord = new EntityInsertionAdapter<TransferBatchRecord>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The 15 placeholders map in order to the binds below. OR IGNORE keeps the first inserted
        // batch for a given key, so re-sending a batch start does not reset its status or
        // timestamps.
        return "INSERT OR IGNORE INTO `transfer_batches` (`sessionId`,`direction`,`batchId`,`localPeerId`,`remotePeerId`,`remotePeerName`,`expectedCount`,`status`,`createdAtMs`,`startedAtMs`,`updatedAtMs`,`endedAtMs`,`errorCode`,`errorType`,`errorMessage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TransferBatchRecord entity) {
        if (entity.sessionId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.sessionId);
        }
        if (entity.direction == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.direction);
        }
        if (entity.batchId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.batchId);
        }
        if (entity.localPeerId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.localPeerId);
        }
        if (entity.remotePeerId == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.remotePeerId);
        }
        if (entity.remotePeerName == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.remotePeerName);
        }
        // expectedCount is stored at insert and later acts as part of the match key in startBatch,
        // completeBatch and failBatch. A call with a different count changes no row.
        statement.bindLong(7, entity.expectedCount);
        if (entity.status == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.status);
        }
        // These timestamps are the starting values that startBatch later merges with MIN and MAX,
        // so inserting 0 for startedAtMs marks the batch as not started.
        statement.bindLong(9, entity.createdAtMs);
        statement.bindLong(10, entity.startedAtMs);
        statement.bindLong(11, entity.updatedAtMs);
        statement.bindLong(12, entity.endedAtMs);
        if (entity.errorCode == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.errorCode);
        }
        if (entity.errorType == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.errorType);
        }
        if (entity.errorMessage == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.errorMessage);
        }
      }
    };
    this.__preparedStmtOfStartBatch = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only a batch still in STARTED that matches all four key values is touched. startedAtMs
        // takes now if it is 0, otherwise the earlier of the two values. createdAtMs only moves
        // earlier and updatedAtMs only moves later. For example, startedAtMs 0, createdAtMs 900,
        // updatedAtMs 1200 with now 1000 becomes 1000, 900 and 1200.
        final String _query = "UPDATE transfer_batches SET startedAtMs = CASE WHEN startedAtMs = 0 THEN ? ELSE MIN(startedAtMs, ?) END, createdAtMs = MIN(createdAtMs, ?), updatedAtMs = MAX(updatedAtMs, ?) WHERE sessionId = ? AND direction = ? AND batchId = ? AND expectedCount = ? AND status = 'STARTED'";
        return _query;
      }
    };
    this.__preparedStmtOfCompleteBatch = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets a caller-chosen final status and clears the three error columns to empty strings.
        // Because the WHERE clause requires status 'STARTED', only the first completion or failure
        // of a batch takes effect, and a second call returns 0.
        final String _query = "UPDATE transfer_batches SET status = ?, endedAtMs = ?, updatedAtMs = MAX(updatedAtMs, ?), errorCode = '', errorType = '', errorMessage = '' WHERE sessionId = ? AND direction = ? AND batchId = ? AND expectedCount = ? AND status = 'STARTED'";
        return _query;
      }
    };
    this.__preparedStmtOfFailBatch = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Like the completion statement but with status fixed to FAILED and the error fields
        // supplied by the caller. It is limited to STARTED batches that match all four key values.
        final String _query = "UPDATE transfer_batches SET status = 'FAILED', endedAtMs = ?, updatedAtMs = MAX(updatedAtMs, ?), errorCode = ?, errorType = ?, errorMessage = ? WHERE sessionId = ? AND direction = ? AND batchId = ? AND expectedCount = ? AND status = 'STARTED'";
        return _query;
      }
    };
    this.__preparedStmtOfFailInterruptedBatches = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no key filter: every batch still in STARTED is marked FAILED with fixed error
        // values. It is meant for a moment when no batch can really be in progress, because a live
        // batch would be closed as well.
        final String _query = "UPDATE transfer_batches SET status = 'FAILED', endedAtMs = ?, updatedAtMs = MAX(updatedAtMs, ?), errorCode = 'PROCESS_INTERRUPTED', errorType = 'ProcessRestart', errorMessage = 'App stopped before a terminal batch result was recorded.' WHERE status = 'STARTED'";
        return _query;
      }
    };
    this.__preparedStmtOfRefreshMetadata = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Always overwrites sizeBytes, but replaces sha256 only when the new value is non-empty. A
        // NULL hash also keeps the old value, because NULL != '' gives NULL and the CASE falls
        // through to ELSE. Rows already in a final status are left alone.
        final String _query = "UPDATE transfer_records SET sizeBytes = ?, sha256 = CASE WHEN ? != '' THEN ? ELSE sha256 END, updatedAtMs = MAX(updatedAtMs, ?) WHERE recordId = ? AND status IN ('QUEUED', 'TRANSFERRING', 'CANCELLING')";
        return _query;
      }
    };
    this.__preparedStmtOfStart = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Moves a record to TRANSFERRING only if it has never started (startedAtMs = 0) and is
        // QUEUED or TRANSFERRING. A second call after the first success returns 0 and changes
        // nothing. The hash rule is the same as in the metadata refresh statement.
        final String _query = "UPDATE transfer_records SET status = 'TRANSFERRING', sizeBytes = ?, sha256 = CASE WHEN ? != '' THEN ? ELSE sha256 END, startedAtMs = CASE WHEN startedAtMs = 0 THEN ? ELSE startedAtMs END, updatedAtMs = MAX(updatedAtMs, ?) WHERE recordId = ? AND status IN ('QUEUED', 'TRANSFERRING') AND startedAtMs = 0";
        return _query;
      }
    };
    this.__preparedStmtOfCancelling = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Marks a record CANCELLING only from QUEUED or TRANSFERRING. A record that is already
        // CANCELLING or final gives 0. Progress updates stop matching once this status is set.
        final String _query = "UPDATE transfer_records SET status = 'CANCELLING', updatedAtMs = MAX(updatedAtMs, ?) WHERE recordId = ? AND status IN ('QUEUED', 'TRANSFERRING')";
        return _query;
      }
    };
    this.__preparedStmtOfProgress = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Progress only moves forward and is capped at sizeBytes. With sizeBytes 100 and
        // transferredBytes 40: new 70 gives 70; new 150 gives MAX(40, MIN(150, 100)) = 100; new 30
        // fails '? > transferredBytes' and returns 0. When transferredBytes already equals
        // sizeBytes, no later progress matches. A QUEUED record is moved to TRANSFERRING by its
        // first progress update.
        final String _query = "UPDATE transfer_records SET status = CASE WHEN status = 'QUEUED' THEN 'TRANSFERRING' ELSE status END, transferredBytes = MAX(transferredBytes, MIN(?, sizeBytes)), updatedAtMs = MAX(updatedAtMs, ?) WHERE recordId = ? AND status IN ('QUEUED', 'TRANSFERRING') AND ? > transferredBytes AND transferredBytes < sizeBytes";
        return _query;
      }
    };
    this.__preparedStmtOfComplete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Marks a record COMPLETED and receiver-persisted. It sets sizeBytes and transferredBytes
        // to the same final size and overwrites sha256 and both paths without the empty-string
        // guard used elsewhere. It clears the error fields. CANCELLING is accepted, so a
        // completion that arrives after a cancel request still wins.
        final String _query = "UPDATE transfer_records SET status = 'COMPLETED', receiverPersisted = 1, sizeBytes = ?, transferredBytes = ?, sha256 = ?, actualPath = ?, actualRelativePath = ?, endedAtMs = ?, updatedAtMs = MAX(updatedAtMs, ?), errorCode = '', errorType = '', errorMessage = '' WHERE recordId = ? AND status IN ('QUEUED', 'TRANSFERRING', 'CANCELLING')";
        return _query;
      }
    };
    this.__preparedStmtOfTerminal = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Moves a still-open record (QUEUED, TRANSFERRING or CANCELLING) to a status the caller
        // chooses and stores the error details. Once the row holds any other status, neither this
        // statement nor complete can change it again.
        final String _query = "UPDATE transfer_records SET status = ?, endedAtMs = ?, updatedAtMs = MAX(updatedAtMs, ?), errorCode = ?, errorType = ?, errorMessage = ? WHERE recordId = ? AND status IN ('QUEUED', 'TRANSFERRING', 'CANCELLING')";
        return _query;
      }
    };
    this.__preparedStmtOfAttachSource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes actualPath at most once, and only for SEND records whose path is the empty
        // string. A NULL actualPath does not match '' in SQL, so such a row stays unchanged. There
        // is no status filter, so this also works on records that are already final.
        final String _query = "UPDATE transfer_records SET actualPath = ?, updatedAtMs = MAX(updatedAtMs, ?) WHERE recordId = ? AND direction = 'SEND' AND actualPath = ''";
        return _query;
      }
    };
    this.__preparedStmtOfAttachAppPackage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Updates the package name only when the new value is non-empty and differs from the
        // stored one, so repeating the same value returns 0. If either value is NULL, the
        // comparison gives NULL and the row is not matched. There is no status filter.
        final String _query = "UPDATE transfer_records SET appPackageName = ?, updatedAtMs = MAX(updatedAtMs, ?) WHERE recordId = ? AND ? != '' AND appPackageName != ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBatchIfOrphan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes the batch only when no transfer_records row still has the same sessionId,
        // direction and batchId. Calling it while records remain is a no-op that returns 0.
        final String _query = "DELETE FROM transfer_batches WHERE sessionId = ? AND direction = ? AND batchId = ? AND NOT EXISTS (SELECT 1 FROM transfer_records WHERE transfer_records.sessionId = transfer_batches.sessionId AND transfer_records.direction = transfer_batches.direction AND transfer_records.batchId = transfer_batches.batchId)";
        return _query;
      }
    };
  }

  /**
   * Inserts one record inside its own transaction. If the OR IGNORE clause skips the row, the
   * returned row id is -1, which SupportSQLiteStatement reports when nothing was inserted.
   */
  @Override
  public long insertRecord(final TransferRecord record) {
    // Room raises an error if this blocking call is made inside a coroutine-based transaction on
    // the same database. Every write and one-shot read here begins with this check.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfTransferRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // If setTransactionSuccessful was never reached because the insert threw, ending the
      // transaction rolls the insert back.
      __db.endTransaction();
    }
  }

  /**
   * Inserts one event and returns its row id. A constraint conflict throws out of this method
   * instead of returning -1, because this adapter uses ABORT.
   */
  @Override
  public long insertEvent(final TransferEvent event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfTransferEvent.insertAndReturnId(event);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts a batch row or skips it if a conflicting row exists. A skipped insert returns -1 and
   * the stored batch is left as it was, status included.
   */
  @Override
  public long insertBatch(final TransferBatchRecord batch) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfTransferBatchRecord.insertAndReturnId(batch);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Merges a new start time into an already inserted STARTED batch and returns how many rows
   * changed. A result of 0 means no STARTED batch matches the key and count, for example because
   * it already ended or was never inserted.
   */
  @Override
  public int startBatch(final String sessionId, final String direction, final String batchId,
      final int expectedCount, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfStartBatch.acquire();
    int _argIndex = 1;
    // now fills placeholders 1 through 4: the startedAtMs CASE uses it twice, then createdAtMs MIN
    // and updatedAtMs MAX. Removing one bind would shift every key value by one position.
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 5;
    // A null key is bound as NULL, and NULL = value is never true in SQL, so a null sessionId,
    // direction or batchId matches no row and the method returns 0.
    if (sessionId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionId);
    }
    _argIndex = 6;
    if (direction == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, direction);
    }
    _argIndex = 7;
    if (batchId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, batchId);
    }
    _argIndex = 8;
    // expectedCount is part of the match, so a call whose count differs from the stored one
    // silently updates nothing.
    _stmt.bindLong(_argIndex, expectedCount);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows changed. Since the key is meant to identify
      // one batch, the expected values are 0 or 1.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The shared statement is released only after the transaction ends, so it is never handed to
      // another caller while still bound to this call's values.
      __preparedStmtOfStartBatch.release(_stmt);
    }
  }

  /**
   * Closes a STARTED batch with the given status and clears its errors. Returns 1 on the first
   * close and 0 on any later attempt or on a key or count mismatch.
   */
  @Override
  public int completeBatch(final String sessionId, final String direction, final String batchId,
      final int expectedCount, final String status, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCompleteBatch.acquire();
    int _argIndex = 1;
    // status is bound as given. A null status writes NULL into the status column, and the row then
    // no longer matches any statement that looks for 'STARTED'.
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 4;
    if (sessionId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionId);
    }
    _argIndex = 5;
    if (direction == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, direction);
    }
    _argIndex = 6;
    if (batchId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, batchId);
    }
    _argIndex = 7;
    _stmt.bindLong(_argIndex, expectedCount);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfCompleteBatch.release(_stmt);
    }
  }

  /**
   * Marks a matching STARTED batch FAILED with the given error code, type and message. Returns 0
   * if the batch already ended, which keeps the first recorded outcome.
   */
  @Override
  public int failBatch(final String sessionId, final String direction, final String batchId,
      final int expectedCount, final String code, final String type, final String message,
      final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfFailBatch.acquire();
    int _argIndex = 1;
    // Placeholder 1 is endedAtMs and placeholder 2 feeds MAX for updatedAtMs. Both take the same
    // now, so an update never moves updatedAtMs backwards.
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    if (code == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, code);
    }
    _argIndex = 4;
    if (type == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, type);
    }
    _argIndex = 5;
    if (message == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, message);
    }
    _argIndex = 6;
    if (sessionId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionId);
    }
    _argIndex = 7;
    if (direction == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, direction);
    }
    _argIndex = 8;
    if (batchId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, batchId);
    }
    _argIndex = 9;
    _stmt.bindLong(_argIndex, expectedCount);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfFailBatch.release(_stmt);
    }
  }

  /**
   * Fails every batch still in STARTED and returns how many were closed. Because it has no key
   * filter, it must run before any new batch is started in the same process, or that batch would
   * be failed too.
   */
  @Override
  public int failInterruptedBatches(final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfFailInterruptedBatches.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfFailInterruptedBatches.release(_stmt);
    }
  }

  /**
   * Updates size and, when given, the hash of a record that is not yet final. Returns 0 for an
   * unknown id or a record that has already finished.
   */
  @Override
  public int refreshMetadata(final String recordId, final long sizeBytes, final String sha256,
      final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRefreshMetadata.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, sizeBytes);
    _argIndex = 2;
    // sha256 fills two placeholders: the first is the non-empty test in the CASE and the second is
    // the value written. For example, sha256 "" keeps the stored hash, while any non-empty string
    // replaces it.
    if (sha256 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sha256);
    }
    _argIndex = 3;
    if (sha256 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sha256);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 5;
    if (recordId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recordId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRefreshMetadata.release(_stmt);
    }
  }

  /**
   * Starts a record once. It sets size, hash when non-empty, startedAtMs and status TRANSFERRING,
   * and returns 1. Any later call returns 0 because startedAtMs is no longer 0.
   */
  @Override
  public int start(final String recordId, final long sizeBytes, final String sha256,
      final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfStart.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, sizeBytes);
    _argIndex = 2;
    if (sha256 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sha256);
    }
    _argIndex = 3;
    if (sha256 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sha256);
    }
    _argIndex = 4;
    // now fills placeholders 4 and 5: the startedAtMs CASE and the updatedAtMs MAX.
    _stmt.bindLong(_argIndex, now);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 6;
    if (recordId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recordId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfStart.release(_stmt);
    }
  }

  /**
   * Requests cancellation of a queued or transferring record and returns 1 when the status moved
   * to CANCELLING. The record stays open until complete or terminal closes it.
   */
  @Override
  public int cancelling(final String recordId, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCancelling.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    if (recordId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recordId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfCancelling.release(_stmt);
    }
  }

  /**
   * Records forward progress for a QUEUED or TRANSFERRING record. Returns 0 when the value does
   * not grow, when the record is already full, or when it is cancelling or final, so callers can
   * send progress without checking it first.
   */
  @Override
  public int progress(final String recordId, final long transferredBytes, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfProgress.acquire();
    int _argIndex = 1;
    // transferredBytes fills placeholder 1, which feeds MIN against sizeBytes, and placeholder 4,
    // which is the growth test in the WHERE clause. Both must carry the same value.
    _stmt.bindLong(_argIndex, transferredBytes);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    if (recordId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recordId);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, transferredBytes);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfProgress.release(_stmt);
    }
  }

  /**
   * Finishes a record successfully. This is the only statement that sets receiverPersisted to 1
   * and status COMPLETED, which are exactly the rows observeSummary counts.
   */
  @Override
  public int complete(final String recordId, final long finalSizeBytes, final String sha256,
      final String actualPath, final String actualRelativePath, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfComplete.acquire();
    int _argIndex = 1;
    // finalSizeBytes is bound as both sizeBytes and transferredBytes, so a completed record always
    // shows as fully transferred whatever progress was stored before.
    _stmt.bindLong(_argIndex, finalSizeBytes);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, finalSizeBytes);
    _argIndex = 3;
    // Unlike start and refreshMetadata, the hash and both paths are written as given, so an empty
    // or null argument replaces the stored value.
    if (sha256 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sha256);
    }
    _argIndex = 4;
    if (actualPath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, actualPath);
    }
    _argIndex = 5;
    if (actualRelativePath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, actualRelativePath);
    }
    _argIndex = 6;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 7;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 8;
    if (recordId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recordId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfComplete.release(_stmt);
    }
  }

  /**
   * Ends an open record with the status and error details the caller supplies, and returns 0 if
   * the record is already closed. The status string is not checked here, so the caller decides
   * which final status names are used.
   */
  @Override
  public int terminal(final String recordId, final String status, final String code,
      final String type, final String message, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfTerminal.acquire();
    int _argIndex = 1;
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 4;
    if (code == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, code);
    }
    _argIndex = 5;
    if (type == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, type);
    }
    _argIndex = 6;
    if (message == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, message);
    }
    _argIndex = 7;
    if (recordId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recordId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfTerminal.release(_stmt);
    }
  }

  /**
   * Stores the source path of a sent file once. Later calls, or any call for a RECEIVE record,
   * return 0 and keep the first path.
   */
  @Override
  public int attachSource(final String recordId, final String actualPath, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAttachSource.acquire();
    int _argIndex = 1;
    if (actualPath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, actualPath);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    if (recordId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recordId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfAttachSource.release(_stmt);
    }
  }

  /**
   * Sets the app package name for a record when it is non-empty and new. Returns 0 when nothing
   * changes, including when the same name is sent again.
   */
  @Override
  public int attachAppPackage(final String recordId, final String packageName, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAttachAppPackage.acquire();
    int _argIndex = 1;
    if (packageName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    if (recordId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recordId);
    }
    _argIndex = 4;
    // packageName fills placeholders 1, 4 and 5: the written value, the non-empty test and the
    // has-changed test. All three must carry the same string.
    if (packageName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packageName);
    }
    _argIndex = 5;
    if (packageName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packageName);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfAttachAppPackage.release(_stmt);
    }
  }

  /**
   * Deletes one batch if no record refers to it and returns 1 when it did. It is meant to run
   * after the batch's records have been deleted, using keys read earlier by
   * findBatchKeysForRecords.
   */
  @Override
  public int deleteBatchIfOrphan(final String sessionId, final String direction,
      final String batchId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBatchIfOrphan.acquire();
    int _argIndex = 1;
    if (sessionId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionId);
    }
    _argIndex = 2;
    if (direction == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, direction);
    }
    _argIndex = 3;
    if (batchId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, batchId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBatchIfOrphan.release(_stmt);
    }
  }

  /**
   * Returns LiveData holding every batch, newest first. Ties are broken by sessionId descending,
   * then by direction and batchId ascending, so rows created at the same time keep a stable order.
   */
  @Override
  public LiveData<List<TransferBatchRecord>> observeBatches() {
    final String _sql = "SELECT * FROM transfer_batches ORDER BY createdAtMs DESC, sessionId DESC, direction, batchId";
    // The query object is acquired once and kept for the whole life of the LiveData, so every
    // refresh reuses the same SQL and bound values.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The invalidation tracker re-runs the Callable whenever transfer_records... rather, whenever
    // transfer_batches is written. Writes to other tables do not refresh this list. The false
    // argument means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"transfer_batches"}, false, new Callable<List<TransferBatchRecord>>() {
      @Override
      @Nullable
      public List<TransferBatchRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
          final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
          final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
          final int _cursorIndexOfExpectedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedCount");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          // The list is sized from the cursor's row count. An empty table gives an empty list,
          // never null.
          final List<TransferBatchRecord> _result = new ArrayList<TransferBatchRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TransferBatchRecord _item;
            _item = new TransferBatchRecord();
            _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.direction = _cursor.getString(_cursorIndexOfDirection);
            _item.batchId = _cursor.getString(_cursorIndexOfBatchId);
            _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
            _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
            _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
            _item.expectedCount = _cursor.getInt(_cursorIndexOfExpectedCount);
            _item.status = _cursor.getString(_cursorIndexOfStatus);
            _item.createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item.startedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            _item.updatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs);
            _item.endedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
            _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
            _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query object is given back only when this Callable is garbage collected,
      // because the LiveData may run the query again at any time until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Same mapping as observeBatches but limited to one session, ordered by createdAtMs descending
   * and then by direction and batchId.
   */
  @Override
  public LiveData<List<TransferBatchRecord>> observeBatches(final String sessionId) {
    final String _sql = "SELECT * FROM transfer_batches WHERE sessionId = ? ORDER BY createdAtMs DESC, direction, batchId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null sessionId is bound as NULL, and sessionId = NULL never matches, so the LiveData then
    // always holds an empty list.
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[] {"transfer_batches"}, false, new Callable<List<TransferBatchRecord>>() {
      @Override
      @Nullable
      public List<TransferBatchRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
          final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
          final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
          final int _cursorIndexOfExpectedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedCount");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final List<TransferBatchRecord> _result = new ArrayList<TransferBatchRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TransferBatchRecord _item;
            _item = new TransferBatchRecord();
            _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.direction = _cursor.getString(_cursorIndexOfDirection);
            _item.batchId = _cursor.getString(_cursorIndexOfBatchId);
            _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
            _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
            _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
            _item.expectedCount = _cursor.getInt(_cursorIndexOfExpectedCount);
            _item.status = _cursor.getString(_cursorIndexOfStatus);
            _item.createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item.startedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            _item.updatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs);
            _item.endedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
            _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
            _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns the single batch with this session, direction and batch id, or null when none exists.
   * The LIMIT 1 keeps the result to one row even if several rows were to match.
   */
  @Override
  public TransferBatchRecord findBatch(final String sessionId, final String direction,
      final String batchId) {
    final String _sql = "SELECT * FROM transfer_batches WHERE sessionId = ? AND direction = ? AND batchId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    _argIndex = 2;
    if (direction == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, direction);
    }
    _argIndex = 3;
    if (batchId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, batchId);
    }
    // The check comes after binding, unlike the write methods, but still runs before any database
    // access.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
      final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
      final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
      final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
      final int _cursorIndexOfExpectedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedCount");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
      final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
      final int _cursorIndexOfUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMs");
      final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
      final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
      final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
      final TransferBatchRecord _result;
      // An empty cursor yields null rather than an exception, so callers must handle a missing
      // batch.
      if (_cursor.moveToFirst()) {
        _result = new TransferBatchRecord();
        _result.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _result.direction = _cursor.getString(_cursorIndexOfDirection);
        _result.batchId = _cursor.getString(_cursorIndexOfBatchId);
        _result.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
        _result.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
        _result.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
        _result.expectedCount = _cursor.getInt(_cursorIndexOfExpectedCount);
        _result.status = _cursor.getString(_cursorIndexOfStatus);
        _result.createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
        _result.startedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
        _result.updatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs);
        _result.endedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
        _result.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
        _result.errorType = _cursor.getString(_cursorIndexOfErrorType);
        _result.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are released here, because a one-shot read does not
      // keep the query the way the LiveData methods do.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns LiveData holding every transfer record, newest first, with recordId descending to
   * break ties. It refreshes on any write to transfer_records, including progress updates.
   */
  @Override
  public LiveData<List<TransferRecord>> observeAll() {
    final String _sql = "SELECT * FROM transfer_records ORDER BY createdAtMs DESC, recordId DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"transfer_records"}, false, new Callable<List<TransferRecord>>() {
      @Override
      @Nullable
      public List<TransferRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
          final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
          final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relativePath");
          final int _cursorIndexOfActualRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualRelativePath");
          final int _cursorIndexOfActualPath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPath");
          final int _cursorIndexOfAppPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "appPackageName");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfTransferredBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredBytes");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReceiverPersisted = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverPersisted");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final List<TransferRecord> _result = new ArrayList<TransferRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TransferRecord _item;
            _item = new TransferRecord();
            _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
            _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.batchId = _cursor.getString(_cursorIndexOfBatchId);
            _item.itemId = _cursor.getString(_cursorIndexOfItemId);
            _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
            _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
            _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
            _item.direction = _cursor.getString(_cursorIndexOfDirection);
            _item.relativePath = _cursor.getString(_cursorIndexOfRelativePath);
            _item.actualRelativePath = _cursor.getString(_cursorIndexOfActualRelativePath);
            _item.actualPath = _cursor.getString(_cursorIndexOfActualPath);
            _item.appPackageName = _cursor.getString(_cursorIndexOfAppPackageName);
            _item.sizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            _item.transferredBytes = _cursor.getLong(_cursorIndexOfTransferredBytes);
            _item.sha256 = _cursor.getString(_cursorIndexOfSha256);
            _item.status = _cursor.getString(_cursorIndexOfStatus);
            // The stored 0 or 1 is turned back into a boolean. Any non-zero value reads as true.
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReceiverPersisted);
            _item.receiverPersisted = _tmp != 0;
            _item.createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item.startedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            _item.updatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs);
            _item.endedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
            _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
            _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns LiveData with one session's records in oldest-first order, the reverse of observeAll.
   * A null session id gives an empty list for the same reason as in observeBatches.
   */
  @Override
  public LiveData<List<TransferRecord>> observeSession(final String sessionId) {
    final String _sql = "SELECT * FROM transfer_records WHERE sessionId = ? ORDER BY createdAtMs ASC, recordId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[] {"transfer_records"}, false, new Callable<List<TransferRecord>>() {
      @Override
      @Nullable
      public List<TransferRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
          final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
          final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relativePath");
          final int _cursorIndexOfActualRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualRelativePath");
          final int _cursorIndexOfActualPath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPath");
          final int _cursorIndexOfAppPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "appPackageName");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfTransferredBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredBytes");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReceiverPersisted = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverPersisted");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final List<TransferRecord> _result = new ArrayList<TransferRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TransferRecord _item;
            _item = new TransferRecord();
            _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
            _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.batchId = _cursor.getString(_cursorIndexOfBatchId);
            _item.itemId = _cursor.getString(_cursorIndexOfItemId);
            _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
            _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
            _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
            _item.direction = _cursor.getString(_cursorIndexOfDirection);
            _item.relativePath = _cursor.getString(_cursorIndexOfRelativePath);
            _item.actualRelativePath = _cursor.getString(_cursorIndexOfActualRelativePath);
            _item.actualPath = _cursor.getString(_cursorIndexOfActualPath);
            _item.appPackageName = _cursor.getString(_cursorIndexOfAppPackageName);
            _item.sizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            _item.transferredBytes = _cursor.getLong(_cursorIndexOfTransferredBytes);
            _item.sha256 = _cursor.getString(_cursorIndexOfSha256);
            _item.status = _cursor.getString(_cursorIndexOfStatus);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReceiverPersisted);
            _item.receiverPersisted = _tmp != 0;
            _item.createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item.startedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            _item.updatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs);
            _item.endedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
            _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
            _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns records filtered by direction and status, where a null argument turns its filter off.
   * Refreshes on any write to transfer_records.
   */
  @Override
  public LiveData<List<TransferRecord>> observeFiltered(final String direction,
      final String status) {
    // Each argument fills two placeholders, an IS NULL test and an equality test. For example,
    // direction "SEND" with a null status returns every SEND record of any status, and two nulls
    // return every record.
    final String _sql = "SELECT * FROM transfer_records WHERE (? IS NULL OR direction = ?) AND (? IS NULL OR status = ?) ORDER BY createdAtMs DESC, recordId DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (direction == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, direction);
    }
    _argIndex = 2;
    if (direction == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, direction);
    }
    _argIndex = 3;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    _argIndex = 4;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    return __db.getInvalidationTracker().createLiveData(new String[] {"transfer_records"}, false, new Callable<List<TransferRecord>>() {
      @Override
      @Nullable
      public List<TransferRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
          final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
          final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relativePath");
          final int _cursorIndexOfActualRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualRelativePath");
          final int _cursorIndexOfActualPath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPath");
          final int _cursorIndexOfAppPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "appPackageName");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfTransferredBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredBytes");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReceiverPersisted = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverPersisted");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final List<TransferRecord> _result = new ArrayList<TransferRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TransferRecord _item;
            _item = new TransferRecord();
            _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
            _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.batchId = _cursor.getString(_cursorIndexOfBatchId);
            _item.itemId = _cursor.getString(_cursorIndexOfItemId);
            _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
            _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
            _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
            _item.direction = _cursor.getString(_cursorIndexOfDirection);
            _item.relativePath = _cursor.getString(_cursorIndexOfRelativePath);
            _item.actualRelativePath = _cursor.getString(_cursorIndexOfActualRelativePath);
            _item.actualPath = _cursor.getString(_cursorIndexOfActualPath);
            _item.appPackageName = _cursor.getString(_cursorIndexOfAppPackageName);
            _item.sizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            _item.transferredBytes = _cursor.getLong(_cursorIndexOfTransferredBytes);
            _item.sha256 = _cursor.getString(_cursorIndexOfSha256);
            _item.status = _cursor.getString(_cursorIndexOfStatus);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReceiverPersisted);
            _item.receiverPersisted = _tmp != 0;
            _item.createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item.startedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            _item.updatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs);
            _item.endedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
            _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
            _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns LiveData with totals for records that are COMPLETED and have receiverPersisted = 1.
   * Records still open or ended with any other status are not counted.
   */
  @Override
  public LiveData<TransferSummary> observeSummary() {
    // SUM over no rows gives NULL, so COALESCE turns it into 0. For example, two completed SEND
    // rows of 100 and 50 bytes and no RECEIVE rows give sentBytes 150, sentFiles 2, receivedBytes
    // 0 and receivedFiles 0.
    final String _sql = "SELECT COALESCE(SUM(CASE WHEN direction = 'SEND' THEN sizeBytes ELSE 0 END), 0) AS sentBytes, COALESCE(SUM(CASE WHEN direction = 'RECEIVE' THEN sizeBytes ELSE 0 END), 0) AS receivedBytes, COALESCE(SUM(CASE WHEN direction = 'SEND' THEN 1 ELSE 0 END), 0) AS sentFiles, COALESCE(SUM(CASE WHEN direction = 'RECEIVE' THEN 1 ELSE 0 END), 0) AS receivedFiles FROM transfer_records WHERE status = 'COMPLETED' AND receiverPersisted = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"transfer_records"}, false, new Callable<TransferSummary>() {
      @Override
      @Nullable
      public TransferSummary call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sentBytes");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedBytes");
          final int _cursorIndexOfSentFiles = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFiles");
          final int _cursorIndexOfReceivedFiles = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedFiles");
          final TransferSummary _result;
          // An aggregate with no GROUP BY always returns exactly one row in SQLite, so in practice
          // this branch is taken and the summary is not null even when the table is empty.
          if (_cursor.moveToFirst()) {
            _result = new TransferSummary();
            _result.sentBytes = _cursor.getLong(_cursorIndexOfSentBytes);
            _result.receivedBytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            _result.sentFiles = _cursor.getLong(_cursorIndexOfSentFiles);
            _result.receivedFiles = _cursor.getLong(_cursorIndexOfReceivedFiles);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns LiveData with one record's events in time order. eventId breaks ties between events
   * with the same occurredAtMs. Refreshes on any write to transfer_events.
   */
  @Override
  public LiveData<List<TransferEvent>> observeEvents(final String recordId) {
    final String _sql = "SELECT * FROM transfer_events WHERE recordId = ? ORDER BY occurredAtMs ASC, eventId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (recordId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, recordId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[] {"transfer_events"}, false, new Callable<List<TransferEvent>>() {
      @Override
      @Nullable
      public List<TransferEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
          final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
          final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTransferredBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredBytes");
          final int _cursorIndexOfOccurredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMs");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final List<TransferEvent> _result = new ArrayList<TransferEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TransferEvent _item;
            _item = new TransferEvent();
            _item.eventId = _cursor.getLong(_cursorIndexOfEventId);
            _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
            _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
            _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
            _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
            _item.type = _cursor.getString(_cursorIndexOfType);
            _item.transferredBytes = _cursor.getLong(_cursorIndexOfTransferredBytes);
            _item.occurredAtMs = _cursor.getLong(_cursorIndexOfOccurredAtMs);
            _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
            _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
            _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns LiveData with a session's events ordered only by eventId, so their order follows the
   * stored ids and not occurredAtMs.
   */
  @Override
  public LiveData<List<TransferEvent>> observeSessionEvents(final String sessionId) {
    final String _sql = "SELECT * FROM transfer_events WHERE sessionId = ? ORDER BY eventId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[] {"transfer_events"}, false, new Callable<List<TransferEvent>>() {
      @Override
      @Nullable
      public List<TransferEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
          final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
          final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTransferredBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredBytes");
          final int _cursorIndexOfOccurredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMs");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final List<TransferEvent> _result = new ArrayList<TransferEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TransferEvent _item;
            _item = new TransferEvent();
            _item.eventId = _cursor.getLong(_cursorIndexOfEventId);
            _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
            _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
            _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
            _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
            _item.type = _cursor.getString(_cursorIndexOfType);
            _item.transferredBytes = _cursor.getLong(_cursorIndexOfTransferredBytes);
            _item.occurredAtMs = _cursor.getLong(_cursorIndexOfOccurredAtMs);
            _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
            _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
            _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns LiveData with the newest events across all records, capped at the given count and
   * ordered by time and then by id, both descending.
   */
  @Override
  public LiveData<List<TransferEvent>> observeRecentEvents(final int limit) {
    final String _sql = "SELECT * FROM transfer_events ORDER BY occurredAtMs DESC, eventId DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound as a parameter. In SQLite a negative LIMIT means no limit, and 0 gives an
    // empty list.
    _statement.bindLong(_argIndex, limit);
    return __db.getInvalidationTracker().createLiveData(new String[] {"transfer_events"}, false, new Callable<List<TransferEvent>>() {
      @Override
      @Nullable
      public List<TransferEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
          final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
          final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTransferredBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredBytes");
          final int _cursorIndexOfOccurredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMs");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final List<TransferEvent> _result = new ArrayList<TransferEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TransferEvent _item;
            _item = new TransferEvent();
            _item.eventId = _cursor.getLong(_cursorIndexOfEventId);
            _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
            _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
            _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
            _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
            _item.type = _cursor.getString(_cursorIndexOfType);
            _item.transferredBytes = _cursor.getLong(_cursorIndexOfTransferredBytes);
            _item.occurredAtMs = _cursor.getLong(_cursorIndexOfOccurredAtMs);
            _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
            _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
            _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns the record with this id, or null if none exists. A null id is bound as NULL and so
   * always returns null.
   */
  @Override
  public TransferRecord findRecord(final String recordId) {
    final String _sql = "SELECT * FROM transfer_records WHERE recordId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (recordId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, recordId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
      final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
      final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
      final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relativePath");
      final int _cursorIndexOfActualRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualRelativePath");
      final int _cursorIndexOfActualPath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPath");
      final int _cursorIndexOfAppPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "appPackageName");
      final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
      final int _cursorIndexOfTransferredBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredBytes");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfReceiverPersisted = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverPersisted");
      final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
      final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
      final int _cursorIndexOfUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMs");
      final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
      final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
      final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
      final TransferRecord _result;
      if (_cursor.moveToFirst()) {
        _result = new TransferRecord();
        _result.recordId = _cursor.getString(_cursorIndexOfRecordId);
        _result.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _result.batchId = _cursor.getString(_cursorIndexOfBatchId);
        _result.itemId = _cursor.getString(_cursorIndexOfItemId);
        _result.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
        _result.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
        _result.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
        _result.direction = _cursor.getString(_cursorIndexOfDirection);
        _result.relativePath = _cursor.getString(_cursorIndexOfRelativePath);
        _result.actualRelativePath = _cursor.getString(_cursorIndexOfActualRelativePath);
        _result.actualPath = _cursor.getString(_cursorIndexOfActualPath);
        _result.appPackageName = _cursor.getString(_cursorIndexOfAppPackageName);
        _result.sizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
        _result.transferredBytes = _cursor.getLong(_cursorIndexOfTransferredBytes);
        _result.sha256 = _cursor.getString(_cursorIndexOfSha256);
        _result.status = _cursor.getString(_cursorIndexOfStatus);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceiverPersisted);
        _result.receiverPersisted = _tmp != 0;
        _result.createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
        _result.startedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
        _result.updatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs);
        _result.endedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
        _result.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
        _result.errorType = _cursor.getString(_cursorIndexOfErrorType);
        _result.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads every record with no filter, newest first, as a blocking one-shot list. Its cost grows
   * with the whole table.
   */
  @Override
  public List<TransferRecord> findStatisticsCandidates() {
    final String _sql = "SELECT * FROM transfer_records ORDER BY createdAtMs DESC, recordId DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
      final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
      final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
      final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relativePath");
      final int _cursorIndexOfActualRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualRelativePath");
      final int _cursorIndexOfActualPath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPath");
      final int _cursorIndexOfAppPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "appPackageName");
      final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
      final int _cursorIndexOfTransferredBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredBytes");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfReceiverPersisted = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverPersisted");
      final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
      final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
      final int _cursorIndexOfUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMs");
      final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
      final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
      final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
      final List<TransferRecord> _result = new ArrayList<TransferRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TransferRecord _item;
        _item = new TransferRecord();
        _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
        _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.batchId = _cursor.getString(_cursorIndexOfBatchId);
        _item.itemId = _cursor.getString(_cursorIndexOfItemId);
        _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
        _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
        _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
        _item.direction = _cursor.getString(_cursorIndexOfDirection);
        _item.relativePath = _cursor.getString(_cursorIndexOfRelativePath);
        _item.actualRelativePath = _cursor.getString(_cursorIndexOfActualRelativePath);
        _item.actualPath = _cursor.getString(_cursorIndexOfActualPath);
        _item.appPackageName = _cursor.getString(_cursorIndexOfAppPackageName);
        _item.sizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
        _item.transferredBytes = _cursor.getLong(_cursorIndexOfTransferredBytes);
        _item.sha256 = _cursor.getString(_cursorIndexOfSha256);
        _item.status = _cursor.getString(_cursorIndexOfStatus);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceiverPersisted);
        _item.receiverPersisted = _tmp != 0;
        _item.createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
        _item.startedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
        _item.updatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs);
        _item.endedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
        _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
        _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
        _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every record still QUEUED, TRANSFERRING or CANCELLING, which are the same statuses the
   * record update statements treat as open. No order is requested, so the row order is not
   * defined.
   */
  @Override
  public List<TransferRecord> findInterruptedRecords() {
    final String _sql = "SELECT * FROM transfer_records WHERE status IN ('QUEUED', 'TRANSFERRING', 'CANCELLING')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
      final int _cursorIndexOfLocalPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "localPeerId");
      final int _cursorIndexOfRemotePeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerId");
      final int _cursorIndexOfRemotePeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePeerName");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relativePath");
      final int _cursorIndexOfActualRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualRelativePath");
      final int _cursorIndexOfActualPath = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPath");
      final int _cursorIndexOfAppPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "appPackageName");
      final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
      final int _cursorIndexOfTransferredBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredBytes");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfReceiverPersisted = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverPersisted");
      final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
      final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
      final int _cursorIndexOfUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMs");
      final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
      final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
      final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
      final List<TransferRecord> _result = new ArrayList<TransferRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TransferRecord _item;
        _item = new TransferRecord();
        _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
        _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.batchId = _cursor.getString(_cursorIndexOfBatchId);
        _item.itemId = _cursor.getString(_cursorIndexOfItemId);
        _item.localPeerId = _cursor.getString(_cursorIndexOfLocalPeerId);
        _item.remotePeerId = _cursor.getString(_cursorIndexOfRemotePeerId);
        _item.remotePeerName = _cursor.getString(_cursorIndexOfRemotePeerName);
        _item.direction = _cursor.getString(_cursorIndexOfDirection);
        _item.relativePath = _cursor.getString(_cursorIndexOfRelativePath);
        _item.actualRelativePath = _cursor.getString(_cursorIndexOfActualRelativePath);
        _item.actualPath = _cursor.getString(_cursorIndexOfActualPath);
        _item.appPackageName = _cursor.getString(_cursorIndexOfAppPackageName);
        _item.sizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
        _item.transferredBytes = _cursor.getLong(_cursorIndexOfTransferredBytes);
        _item.sha256 = _cursor.getString(_cursorIndexOfSha256);
        _item.status = _cursor.getString(_cursorIndexOfStatus);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceiverPersisted);
        _item.receiverPersisted = _tmp != 0;
        _item.createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
        _item.startedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
        _item.updatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs);
        _item.endedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
        _item.errorCode = _cursor.getString(_cursorIndexOfErrorCode);
        _item.errorType = _cursor.getString(_cursorIndexOfErrorType);
        _item.errorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the distinct (sessionId, direction, batchId) keys of the given records, leaving out
   * records whose batchId is the empty string. It must run before deleteRecords, because it reads
   * those records.
   */
  @Override
  public List<HistoryBatchKey> findBatchKeysForRecords(final List<String> recordIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT DISTINCT sessionId, direction, batchId FROM transfer_records WHERE recordId IN (");
    final int _inputSize = recordIds.size();
    // One placeholder is added per list element, so the SQL text depends on the list size and
    // SQLite's limit on host parameters bounds how many ids one call can take.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Records with an empty batchId do not belong to a batch, so they produce no key. A record
    // whose batchId is NULL is also left out, because NULL != '' is not true.
    _stringBuilder.append(") AND batchId != ''");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size and must match the number of placeholders appended
    // above, or binding would go out of range.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order starting at 1. Duplicate ids are harmless because the query uses
    // IN and DISTINCT.
    for (String _item : recordIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
      final List<HistoryBatchKey> _result = new ArrayList<HistoryBatchKey>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryBatchKey _item_1;
        _item_1 = new HistoryBatchKey();
        _item_1.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item_1.direction = _cursor.getString(_cursorIndexOfDirection);
        _item_1.batchId = _cursor.getString(_cursorIndexOfBatchId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deletes all events of the given records in one transaction and returns how many rows went. Ids
   * with no events simply add nothing to the count.
   */
  @Override
  public int deleteEvents(final List<String> recordIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM transfer_events WHERE recordId IN (");
    StringUtil.appendPlaceholders(_stringBuilder, recordIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The DELETE text depends on the list size, so it is compiled on each call instead of using a
    // shared statement.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : recordIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the given records in one transaction and returns how many rows were removed. Their
   * events and batches are handled separately through deleteEvents and deleteBatchIfOrphan.
   */
  @Override
  public int deleteRecords(final List<String> recordIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM transfer_records WHERE recordId IN (");
    StringUtil.appendPlaceholders(_stringBuilder, recordIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : recordIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The transaction makes the multi-row delete all-or-nothing: if execution throws,
    // endTransaction runs without the success mark and no record is removed.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
