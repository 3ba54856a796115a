/*
 * Narrows a record source to an exact set of record ids and returns them as an unmodifiable list
 * in the source's order. A null source, or a null or empty id set, gives an empty list, and
 * records without an id are skipped.
 */
package com.share.anyshare.it.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class HistoryRecordSnapshot {
    private HistoryRecordSnapshot() {
    }

    static List<TransferRecord> select(Iterable<TransferRecord> source, Set<String> exactRecordIds) {
        if (source == null || exactRecordIds == null || exactRecordIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<TransferRecord> selected = new ArrayList<>();
        for (TransferRecord record : source) {
            if (record != null && record.recordId != null && exactRecordIds.contains(record.recordId)) {
                selected.add(record);
            }
        }
        return Collections.unmodifiableList(selected);
    }
}
