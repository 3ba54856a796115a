/*
 * Decides, for each history row, whether a tap opens it, whether a long press starts selection,
 * and which trailing control shows. Only received, completed rows outside the UNFINISHED tab open
 * on tap. A long press works on received rows in UNFINISHED, or on rows that would open. Outside
 * selection mode and outside UNFINISHED, a SEND row shows done and any other direction, null
 * included, shows more, so the two never show together.
 */
package com.share.anyshare.it.history;

public final class HistoryRowActionPolicy {
    private HistoryRowActionPolicy() {
    }

    public static boolean opensOnTap(TransferRecord record, HistoryFilter.Category category) {
        return category != null && category != HistoryFilter.Category.UNFINISHED && record != null
                && "RECEIVE".equals(record.direction)
                && "COMPLETED".equals(record.status);
    }

    public static boolean longPressStartsSelection(
            TransferRecord record,
            HistoryFilter.Category category
    ) {
        return record != null && category != null && "RECEIVE".equals(record.direction)
                && (category == HistoryFilter.Category.UNFINISHED
                || opensOnTap(record, category));
    }

    public static boolean moreVisible(TransferRecord record, HistoryFilter.Category category,
            boolean selectionVisible) {
        return !selectionVisible && category != null
                && category != HistoryFilter.Category.UNFINISHED && record != null
                && !"SEND".equals(record.direction);
    }

    public static boolean doneVisible(TransferRecord record, HistoryFilter.Category category,
            boolean selectionVisible) {
        return !selectionVisible && category != null
                && category != HistoryFilter.Category.UNFINISHED && record != null
                && "SEND".equals(record.direction);
    }
}
