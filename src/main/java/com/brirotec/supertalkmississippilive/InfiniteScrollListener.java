/*
 * Counts pages of rows as they arrive and calls loadMore once for each page the list nears the end
 * of. The flag loading blocks further requests until totalItemCount grows past previousTotal, and
 * that growth counts as one more page. A drop in the total is taken as a refresh and restarts the
 * count.
 */
package com.brirotec.supertalkmississippilive;

import android.widget.AbsListView;

/** Asks for more rows once each time the last rows come within visibleThreshold of the end, after new rows arrived. */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    private final int visibleThreshold;
    /**
     * Starts at 0, so the first rows to arrive make it 1 and the first request is for page 2.
     */
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts true, so the first call that sees rows only records them. An empty list never asks,
     * so the first page must be loaded by the list's owner.
     */
    private boolean loading = true;

    public InfiniteScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public abstract void loadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, a refresh that turns 8 rows back into 4 resets the count. The same call
        // then records those 4 rows as page 1.
        if (totalItemCount < previousTotal) {
            // the rows were replaced (pull-to-refresh): take them as new rows
            currentPage = 0;
            previousTotal = 0;
            loading = true;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }
        // Rows below the visible window plus the threshold decide the request. With 10 rows, 5
        // visible and a threshold of 2, it asks once the first visible row is 3 or more (10 - 5 <=
        // 3 + 2).
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
            loading = true;
            loadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
