/*
 * Collects the paths and display names of a session's photo records, in session order, and finds
 * where the tapped record sits among them.
 */
package com.share.anyshare.it.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class HistoryPreviewSelection {
    final List<String> paths;
    final List<String> names;
    final int tappedIndex;

    private HistoryPreviewSelection(List<String> paths, List<String> names, int tappedIndex) {
        this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        this.tappedIndex = tappedIndex;
    }

    static HistoryPreviewSelection from(
            HistorySessionModel.Session session,
            TransferRecord tapped) {
        if (session == null || tapped == null) return null;
        List<TransferRecord> records =
                session.records(HistorySessionModel.Category.PHOTOS);
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Matching is by recordId. If no photo shares the tapped id, or the id is null, from
        // returns null. With duplicate ids the last match wins.
        int tappedIndex = -1;
        for (int index = 0; index < records.size(); index++) {
            TransferRecord candidate = records.get(index);
            if (candidate.recordId != null
                    && candidate.recordId.equals(tapped.recordId)) {
                tappedIndex = index;
            }
            // Paths may be empty strings; the preview treats those pages as unreadable.
            paths.add(HistoryFilter.path(candidate));
            names.add(HistoryFilter.displayName(candidate));
        }
        return tappedIndex < 0 ? null : new HistoryPreviewSelection(paths, names, tappedIndex);
    }
}
