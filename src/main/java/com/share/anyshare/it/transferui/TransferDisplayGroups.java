package com.share.anyshare.it.transferui;

import com.share.anyshare.it.history.TransferBatchRecord;
import com.share.anyshare.it.history.TransferRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Groups transfer records by direction plus batch, ordered by earliest creation time. */
public final class TransferDisplayGroups {
    private TransferDisplayGroups() {
    }

    public static List<Group> build(List<TransferRecord> records,
            List<TransferBatchRecord> batches) {
        Map<String, Long> batchCreatedAt = new HashMap<>();
        if (batches != null) {
            for (TransferBatchRecord batch : batches) {
                if (batch != null && batch.createdAtMs > 0L) {
                    batchCreatedAt.put(batchKey(batch.direction, batch.batchId),
                            batch.createdAtMs);
                }
            }
        }

        Map<String, GroupBuilder> builders = new HashMap<>();
        if (records != null) {
            for (TransferRecord record : records) {
                if (record == null) continue;
                String direction = safe(record.direction);
                String batchId = safe(record.batchId);
                String key = batchKey(direction, batchId);
                GroupBuilder builder = builders.get(key);
                if (builder == null) {
                    builder = new GroupBuilder(direction, batchId);
                    builders.put(key, builder);
                }
                builder.records.add(record);
                builder.orderAtMs = earliestPositive(builder.orderAtMs,
                        record.createdAtMs);
            }
        }

        List<Group> groups = new ArrayList<>();
        for (Map.Entry<String, GroupBuilder> entry : builders.entrySet()) {
            GroupBuilder builder = entry.getValue();
            Long durableCreatedAt = batchCreatedAt.get(entry.getKey());
            long orderAtMs = durableCreatedAt == null
                    ? builder.orderAtMs
                    : earliestPositive(builder.orderAtMs, durableCreatedAt);
            Collections.sort(builder.records, Comparator
                    .comparingLong((TransferRecord record) -> record.createdAtMs)
                    .thenComparing(record -> safe(record.recordId)));
            groups.add(new Group(builder.direction, builder.batchId,
                    new ArrayList<>(builder.records), orderAtMs));
        }
        Collections.sort(groups, Comparator.comparingLong((Group group) -> group.orderAtMs)
                .thenComparing(Group::key));
        return Collections.unmodifiableList(groups);
    }

    private static long earliestPositive(long current, long candidate) {
        if (candidate <= 0L) return current;
        return current <= 0L ? candidate : Math.min(current, candidate);
    }

    private static String batchKey(String direction, String batchId) {
        return safe(direction) + '\u0000' + safe(batchId);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static final class GroupBuilder {
        final String direction;
        final String batchId;
        final List<TransferRecord> records = new ArrayList<>();
        long orderAtMs;

        GroupBuilder(String direction, String batchId) {
            this.direction = direction;
            this.batchId = batchId;
        }
    }

    public static final class Group {
        public final String direction;
        public final String batchId;
        public final List<TransferRecord> records;
        private final long orderAtMs;

        private Group(String direction, String batchId,
                List<TransferRecord> records, long orderAtMs) {
            this.direction = direction;
            this.batchId = batchId;
            this.records = Collections.unmodifiableList(records);
            this.orderAtMs = orderAtMs;
        }

        String key() {
            return batchKey(direction, batchId);
        }
    }
}
