/*
 * Chooses the empty-state view: hidden while results exist, PROBLEM for empty results with a
 * problem even before any search, and NO_RESULTS only after a search.
 */
package com.share.anyshare.it.files.search;

public final class SearchPresentation {
    public enum EmptyState {HIDDEN, NO_RESULTS, PROBLEM}

    private SearchPresentation() {}

    public static EmptyState emptyState(
            boolean resultEmpty,
            boolean hasSearched,
            boolean hasProblem
    ) {
        if (!resultEmpty) return EmptyState.HIDDEN;
        if (hasProblem) return EmptyState.PROBLEM;
        return hasSearched ? EmptyState.NO_RESULTS : EmptyState.HIDDEN;
    }
}
