/*
 * Tracks how many history rows to show, growing by one page at a time and never exceeding the
 * current total.
 */
package com.share.anyshare.it.history;

public final class HistoryPagination {
    private final int pageSize;
    private int visibleCount;

    public HistoryPagination(int pageSize) {
        if (pageSize < 1) throw new IllegalArgumentException("Page size must be positive");
        this.pageSize = pageSize;
    }

    public int visibleCount(int totalCount) {
        int total = Math.max(0, totalCount);
        // Zero means not yet started, so the first page is shown; for page size 20 and 45 records,
        // showMore then gives 40 and then 45.
        if (visibleCount == 0) visibleCount = Math.min(pageSize, total);
        visibleCount = Math.min(visibleCount, total);
        return visibleCount;
    }

    public boolean hasMore(int totalCount) {
        int total = Math.max(0, totalCount);
        return visibleCount(totalCount) < total;
    }

    public int showMore(int totalCount) {
        int total = Math.max(0, totalCount);
        int current = visibleCount(totalCount);
        // Saturates instead of overflowing when adding a page.
        visibleCount = Math.min(total, current <= Integer.MAX_VALUE - pageSize ? current + pageSize : Integer.MAX_VALUE);
        return visibleCount;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public void restoreVisibleCount(int visibleCount) {
        this.visibleCount = Math.max(0, visibleCount);
    }
}
