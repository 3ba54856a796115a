/*
 * Builds the fixed query that reads one session's transfer records, and checks whether two lists
 * of those records hold the same data. The lists are compared position by position, so a record
 * list is only equal to another if both are in the same order. QUERY gives that order: by creation
 * time, with recordId breaking ties.
 */
package com.share.anyshare.it.history;

import java.util.List;
import java.util.Objects;

public final class SessionHistoryRows {
    /**
     * Sorting on recordId after createdAtMs keeps the order stable when several records share a
     * creation time.
     */
    public static final String QUERY =
            "SELECT * FROM transfer_records WHERE sessionId = :sessionId "
                    + "ORDER BY createdAtMs ASC, recordId ASC";

    private SessionHistoryRows() {
    }

    /**
     * Equal references, including both null, count as the same. One null list or a size mismatch
     * is a difference. For example, the same two records in swapped order return false.
     */
    public static boolean same(List<TransferRecord> before, List<TransferRecord> after) {
        if (before == after) return true;
        if (before == null || after == null || before.size() != after.size()) return false;
        for (int index = 0; index < before.size(); index++) {
            if (!sameRecord(before.get(index), after.get(index))) return false;
        }
        return true;
    }

    /**
     * Compares every field listed here, using Objects.equals for objects and == for primitives. A
     * field left out of this chain is ignored when comparing.
     */
    private static boolean sameRecord(TransferRecord left, TransferRecord right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return Objects.equals(left.recordId, right.recordId)
                && Objects.equals(left.sessionId, right.sessionId)
                && Objects.equals(left.batchId, right.batchId)
                && Objects.equals(left.itemId, right.itemId)
                && Objects.equals(left.localPeerId, right.localPeerId)
                && Objects.equals(left.remotePeerId, right.remotePeerId)
                && Objects.equals(left.remotePeerName, right.remotePeerName)
                && Objects.equals(left.direction, right.direction)
                && Objects.equals(left.relativePath, right.relativePath)
                && Objects.equals(left.actualRelativePath, right.actualRelativePath)
                && Objects.equals(left.actualPath, right.actualPath)
                && left.sizeBytes == right.sizeBytes
                && left.transferredBytes == right.transferredBytes
                && Objects.equals(left.sha256, right.sha256)
                && Objects.equals(left.status, right.status)
                && left.receiverPersisted == right.receiverPersisted
                && left.createdAtMs == right.createdAtMs
                && left.startedAtMs == right.startedAtMs
                && left.updatedAtMs == right.updatedAtMs
                && left.endedAtMs == right.endedAtMs
                && Objects.equals(left.errorCode, right.errorCode)
                && Objects.equals(left.errorType, right.errorType)
                && Objects.equals(left.errorMessage, right.errorMessage);
    }
}
