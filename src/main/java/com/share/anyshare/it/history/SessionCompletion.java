/*
 * Decides from a session's transfer records and batch declarations whether the session is verified
 * complete, still pending, or failed. check first indexes the well-formed batches by session,
 * direction and batch id. It then groups the deduplicated records under the same key and compares
 * each group's count, persistence and cancellations with its batch. A pending or failed result
 * always clears verified, and an empty record list is never verified.
 */
package com.share.anyshare.it.history;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SessionCompletion {
    public final boolean verified;
    public final boolean pending;
    public final boolean failed;

    private SessionCompletion(boolean verified, boolean pending, boolean failed) {
        this.verified = verified;
        this.pending = pending;
        this.failed = failed;
    }

    public static SessionCompletion check(List<TransferRecord> records,
                                          List<TransferBatchRecord> batches) {
        // A malformed batch (empty id, direction other than SEND or RECEIVE, or expectedCount
        // below 1) clears verified and is left out of the index.
        boolean verified = !records.isEmpty();
        boolean pending = false;
        boolean failed = false;

        Map<String, TransferBatchRecord> indexedBatches = new HashMap<>();
        Map<String, Integer> declarationCounts = new HashMap<>();
        // persistedGroups stays true only while every record of a group is COMPLETED and
        // receiver-persisted; terminalGroups also accepts CANCELLED records.
        Map<String, Boolean> persistedGroups = new HashMap<>();
        Map<String, Boolean> terminalGroups = new HashMap<>();
        Map<String, Integer> cancelledGroupCounts = new HashMap<>();
        for (TransferBatchRecord batch : batches) {
            if (batch.batchId.isEmpty()
                    || !direction(batch.direction)
                    || batch.expectedCount < 1) {
                verified = false;
            } else {
                indexedBatches.put(key(batch.sessionId, batch.direction, batch.batchId), batch);
                pending |= "STARTED".equals(batch.status);
                failed |= "FAILED".equals(batch.status);
            }
        }
        Set<String> verifiedRecordIdentities = new HashSet<>();
        for (TransferRecord record : records) {
            // Identity is session, direction and item id, so a repeated record neither counts
            // twice toward expectedCount nor adds its status again.
            String identity = key(record.sessionId, record.direction, record.itemId);
            if (!verifiedRecordIdentities.add(identity)) {
                // Each record identity is counted only once.
                continue;
            }
            boolean entryVerified = "COMPLETED".equals(record.status)
                    && record.receiverPersisted;
            verified &= entryVerified;
            failed |= "FAILED".equals(record.status);
            // A record without a batch id or a valid direction clears verified and joins no group.
            if (record.batchId.isEmpty() || !direction(record.direction)) {
                verified = false;
                continue;
            }
            String groupKey = key(record.sessionId, record.direction, record.batchId);
            declarationCounts.put(groupKey,
                    declarationCounts.getOrDefault(groupKey, 0) + 1);
            persistedGroups.put(groupKey,
                    persistedGroups.getOrDefault(groupKey, true) && entryVerified);
            boolean terminalCancelled = "CANCELLED".equals(record.status);
            terminalGroups.put(groupKey,
                    terminalGroups.getOrDefault(groupKey, true) && (entryVerified || terminalCancelled));
            if (terminalCancelled) {
                cancelledGroupCounts.put(groupKey, cancelledGroupCounts.getOrDefault(groupKey, 0) + 1);
            }
            // A record that points at an undeclared batch makes the session pending.
            if (!indexedBatches.containsKey(groupKey)) {
                pending = true;
                verified = false;
            }
        }

        // With no well-formed batch declared, the session cannot be verified.
        boolean declaredBatchesVerified = !indexedBatches.isEmpty();
        for (Map.Entry<String, TransferBatchRecord> entry : indexedBatches.entrySet()) {
            TransferBatchRecord batch = entry.getValue();
            // For example, a COMPLETED batch expecting 3 entries with only 2 distinct persisted
            // records fails this check and makes the session pending.
            boolean collectionVerified =
                    declarationCounts.getOrDefault(entry.getKey(), 0) == batch.expectedCount
                            && persistedGroups.getOrDefault(entry.getKey(), false);
            boolean explicitlyCompleted = "COMPLETED".equals(batch.status);
            boolean batchVerified = explicitlyCompleted && collectionVerified;
            declaredBatchesVerified &= batchVerified;
            // A completed batch whose persisted entries don't match its declaration stays pending.
            if (explicitlyCompleted && !collectionVerified) {
                pending = true;
            }

            boolean batchCancelled = "CANCELLED".equals(batch.status);
            boolean batchPartiallyCancelled = "PARTIAL_CANCELLED".equals(batch.status);
            if (batchCancelled || batchPartiallyCancelled) {
                boolean explicitCollectionVerified =
                        declarationCounts.getOrDefault(entry.getKey(), 0) == batch.expectedCount
                                && terminalGroups.getOrDefault(entry.getKey(), false);
                int cancelledEntries = cancelledGroupCounts.getOrDefault(entry.getKey(), 0);
                // CANCELLED needs every declared entry cancelled, while PARTIAL_CANCELLED needs
                // some but not all. With 4 expected, CANCELLED needs 4 and PARTIAL_CANCELLED
                // accepts 1 to 3.
                boolean cancellationCountVerified = batchCancelled
                        ? cancelledEntries == batch.expectedCount
                        : cancelledEntries > 0 && cancelledEntries < batch.expectedCount;
                // A mismatch makes the session pending, not failed.
                if (!explicitCollectionVerified || !cancellationCountVerified) pending = true;
            }
        }

        verified &= declaredBatchesVerified;
        if (pending) verified = false;
        if (failed) verified = false;
        return new SessionCompletion(verified, pending, failed);
    }

    private static boolean direction(String value) {
        return "SEND".equals(value)
                || "RECEIVE".equals(value);
    }

    private static String key(String sessionId, String direction, String otherId) {
        // NUL separators keep the parts apart, so "ab" with "c" and "a" with "bc" give different
        // keys.
        return sessionId + '\0' + direction + '\0' + otherId;
    }
}
