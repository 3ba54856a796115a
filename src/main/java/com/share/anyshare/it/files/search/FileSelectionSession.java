package com.share.anyshare.it.files.search;

import com.share.anyshare.it.files.FileSelection;

/** Process-scoped file selection. */
public final class FileSelectionSession {
    /**
     * One instance for the whole process; clear() acts on this same object instead of replacing
     * it, so references taken from get() stay current.
     */
    private static final FileSelection SELECTION = new FileSelection();

    private FileSelectionSession() {}

    /** Returns the canonical process-wide selection. */
    public static FileSelection get() {
        return SELECTION;
    }

    /** Clears the shared selection. */
    public static void clear() {
        SELECTION.clear();
    }
}
