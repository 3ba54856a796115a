/*
 * Deletes the files behind received transfer records and reports which record ids succeeded and
 * which failed. Records are screened, and their paths are resolved to canonical regular files.
 * Paths are then grouped so each file is deleted once and its outcome is shared by every record
 * naming it. HistoryDeletionCommit takes the Result, removes history rows only for the deleted
 * ids, and sets the metadata flag through withMetadataCleanupFailure if that removal throws.
 */
package com.share.anyshare.it.history;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HistoryFileDeletion {
    private HistoryFileDeletion() {
    }

    public static boolean canDelete(TransferRecord record) {
        return record != null
                && record.recordId != null
                && !record.recordId.isEmpty()
                && "RECEIVE".equals(record.direction);
    }

    /**
     * A null or empty list returns false, so at least one deletable record is needed.
     */
    public static boolean canDeleteAll(List<TransferRecord> records) {
        if (records == null || records.isEmpty()) {
            return false;
        }
        for (TransferRecord record : records) {
            if (!canDelete(record)) {
                return false;
            }
        }
        return true;
    }

    public static Result delete(List<TransferRecord> records) {
        long startedAt = System.currentTimeMillis();
        Map<String, List<String>> recordIdsByPath = new LinkedHashMap<>();
        List<String> failed = new ArrayList<>();
        if (records != null) {
            for (TransferRecord record : records) {
                // Records without an id are skipped and appear in neither list of the result.
                if (record == null || record.recordId == null || record.recordId.isEmpty()) {
                    continue;
                }
                if (!canDelete(record)) {
                    failed.add(record.recordId);
                    continue;
                }
                File file = safeFile(record.actualPath);
                if (file == null) {
                    failed.add(record.recordId);
                    continue;
                }
                final String canonicalPath;
                try {
                    canonicalPath = file.getCanonicalPath();
                } catch (IOException ignored) {
                    failed.add(record.recordId);
                    continue;
                }
                // Several History rows may identify the same received file.
                recordIdsByPath.computeIfAbsent(canonicalPath, ignored -> new ArrayList<>())
                        .add(record.recordId);
            }
        }
        List<String> success = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : recordIdsByPath.entrySet()) {
            // There is one delete per distinct path. If rows A and B name the same file and C
            // names another, a successful first delete adds A and B to success, and a failed
            // second delete adds C to failed. LinkedHashMap keeps the paths in first-seen order.
            if (new File(entry.getKey()).delete()) {
                success.addAll(entry.getValue());
            } else {
                failed.addAll(entry.getValue());
            }
        }
        // The timestamp was taken when the call started, before any file was touched.
        return new Result(startedAt, success, failed);
    }

    private static File safeFile(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        try {
            File file = new File(path);
            File canonical = file.getCanonicalFile();
            // A path whose canonical form differs from its absolute form is rejected, as with a
            // symbolic link or a ".." segment. Anything that is not a regular file is rejected
            // too.
            if (!canonical.equals(file.getAbsoluteFile()) || !canonical.isFile()) {
                return null;
            }
            return canonical;
        } catch (IOException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * Both id lists are read-only views of the lists passed in; withMetadataCleanupFailure copies
     * every field and only sets the flag.
     */
    public static final class Result {
        public final long completedAtMs;
        public final List<String> deletedRecordIds;
        public final List<String> failedRecordIds;
        public final boolean metadataCleanupFailed;

        Result(long completedAtMs, List<String> deletedRecordIds, List<String> failedRecordIds) {
            this(completedAtMs, deletedRecordIds, failedRecordIds, false);
        }

        Result(long completedAtMs,
               List<String> deletedRecordIds,
               List<String> failedRecordIds,
               boolean metadataCleanupFailed) {
            this.completedAtMs = completedAtMs;
            this.deletedRecordIds = Collections.unmodifiableList(deletedRecordIds);
            this.failedRecordIds = Collections.unmodifiableList(failedRecordIds);
            this.metadataCleanupFailed = metadataCleanupFailed;
        }

        public boolean hasFailures() {
            return !failedRecordIds.isEmpty();
        }

        Result withMetadataCleanupFailure() {
            return new Result(
                    completedAtMs,
                    deletedRecordIds,
                    failedRecordIds,
                    true);
        }
    }
}
