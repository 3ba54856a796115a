/*
 * Turns a media tab's loading flag, repository problem and entry count into one visible state,
 * then maps that state to the action the tab offers. Loading takes priority over everything else;
 * a problem replaces the empty state only when no entries were found.
 */
package com.share.anyshare.it.files.search;

import com.share.anyshare.it.files.FileRepository;

/** Visible state for picker media tabs. */
public final class PickerMediaState {
    private PickerMediaState() {}

    public enum Kind {
        LOADING, PERMISSION, FAILURE, EMPTY, CONTENT, PARTIAL
    }

    public enum Action {
        NONE, STORAGE_SETTINGS, RETRY
    }

    /** Empty results map to a permission or failure state when a problem explains them. */
    public static Kind resolve(boolean loading, FileRepository.Problem problem, int entryCount) {
        if (loading) return Kind.LOADING;
        // A null problem is treated as NONE, so the checks below need no null guard.
        FileRepository.Problem safeProblem = problem == null
                ? FileRepository.Problem.NONE
                : problem;
        // Negative counts are handled like zero.
        if (entryCount <= 0) {
            if (safeProblem == FileRepository.Problem.ACCESS_DENIED) return Kind.PERMISSION;
            if (safeProblem == FileRepository.Problem.READ_FAILED) return Kind.FAILURE;
            return Kind.EMPTY;
        }
        // With entries present, any problem gives PARTIAL, e.g. 12 entries with READ_FAILED shows
        // content as PARTIAL rather than FAILURE.
        return safeProblem == FileRepository.Problem.NONE
                ? Kind.CONTENT
                : Kind.PARTIAL;
    }

    /**
     * Only PERMISSION and FAILURE get an action; PARTIAL, EMPTY and the rest get NONE.
     */
    public static Action action(Kind kind) {
        if (kind == Kind.PERMISSION) return Action.STORAGE_SETTINGS;
        if (kind == Kind.FAILURE) return Action.RETRY;
        return Action.NONE;
    }
}
