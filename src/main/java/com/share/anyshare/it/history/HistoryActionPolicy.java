/*
 * Decides whether the history screen shows its share and send actions, and turns a selection of
 * transfer records into files those actions can use. Visibility depends on selection mode, the ALL
 * category and the caller type code from HistoryCallerContext. File resolution is all-or-nothing
 * and reports through FileState why it stopped.
 */
package com.share.anyshare.it.history;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pure visibility and file-material policy for history summary actions. */
public final class HistoryActionPolicy {
    public enum FileState { EMPTY, READY, MISSING, NOT_FILE, UNREADABLE }

    private HistoryActionPolicy() {
    }

    public static boolean shareVisible(boolean selectionMode, HistoryFilter.Category category, int callerType) {
        return selectionMode
                && category == HistoryFilter.Category.ALL
                && callerType != HistoryCallerContext.TYPE_SEND;
    }

    /**
     * Only TYPE_DEFAULT or a lower value passes, so both send and receive callers hide this
     * action, while shareVisible hides only for TYPE_SEND.
     */
    public static boolean sendVisible(boolean selectionMode, HistoryFilter.Category category, int callerType) {
        return selectionMode
                && category == HistoryFilter.Category.ALL
                && callerType <= HistoryCallerContext.TYPE_DEFAULT;
    }

    public static Selection filesForAction(List<TransferRecord> selected) {
        if (selected == null || selected.isEmpty()) {
            return new Selection(FileState.EMPTY, Collections.emptyList());
        }
        // The first record that fails any check ends the loop with that state and an empty list,
        // so a READY result always covers every selected record.
        List<File> files = new ArrayList<>();
        for (TransferRecord record : selected) {
            String actualPath = HistoryFilter.path(record);
            if (actualPath.isEmpty()) {
                return failed(FileState.MISSING);
            }
            File candidate = new File(actualPath);
            if (!candidate.exists()) {
                return failed(FileState.MISSING);
            }
            // A path that exists but cannot be canonicalized counts as MISSING; READY lists hold
            // canonical files.
            final File canonical;
            try {
                canonical = candidate.getCanonicalFile();
            } catch (IOException | SecurityException ignored) {
                return failed(FileState.MISSING);
            }
            if (!canonical.isFile()) {
                return failed(FileState.NOT_FILE);
            }
            if (!canonical.canRead()) {
                return failed(FileState.UNREADABLE);
            }
            files.add(canonical);
        }
        return new Selection(FileState.READY, Collections.unmodifiableList(files));
    }

    private static Selection failed(FileState state) {
        return new Selection(state, Collections.emptyList());
    }

    public static boolean actionEnabled(int selectedCount) {
        return selectedCount > 0;
    }

    /**
     * files is empty in every state except READY, and for READY it is a read-only list.
     */
    public static final class Selection {
        public final FileState state;
        public final List<File> files;

        private Selection(FileState state, List<File> files) {
            this.state = state;
            this.files = files;
        }
    }
}
