package com.share.anyshare.it.history;

import java.util.List;

/** Removes history rows for files that were deleted. */
final class HistoryDeletionCommit {
    interface Target {
        void deleteHistoryRows(List<String> recordIds);
    }

    private HistoryDeletionCommit() {
    }

    /**
     * Returns physical unchanged when nothing was deleted or the row removal succeeds. A
     * RuntimeException from the target is swallowed and reported through metadataCleanupFailed,
     * since the files are already gone.
     */
    static HistoryFileDeletion.Result apply(HistoryFileDeletion.Result physical, Target target) {
        if (physical == null || target == null) {
            throw new IllegalArgumentException("Deletion result and target are required");
        }
        if (physical.deletedRecordIds.isEmpty()) {
            return physical;
        }
        try {
            // Rows for files that failed to delete remain untouched.
            target.deleteHistoryRows(physical.deletedRecordIds);
            return physical;
        } catch (RuntimeException ignored) {
            return physical.withMetadataCleanupFailure();
        }
    }
}
