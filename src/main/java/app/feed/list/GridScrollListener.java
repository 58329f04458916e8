/*
 * loading stays true from a load request until the layout manager reports more items. A shrinking
 * count, or a call to reset, starts paging again from page 0.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Endless scrolling: calls onLoadMore once the last visible row comes within a few rows of the end,
 * and again only after the item count has grown since.
 */
public abstract class GridScrollListener extends RecyclerView.OnScrollListener {

    public GridLayoutManager layoutManager;
    public int visibleThreshold;
    public int currentPage = 0;
    public int previousTotalItemCount = 0;
    public boolean loading = true;

    public GridScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // Five rows' worth of items. With 2 spans this is 10.
        this.visibleThreshold = 5 * layoutManager.getSpanCount();
    }

    public abstract void onLoadMore(int currentPage);

    public void reset() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // A shrinking count means the list was replaced, so the page count restarts from the new
        // size.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
        }
        // Starting with loading true and a count of 0, the first callback that sees items only
        // records the count.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // With 40 items and a threshold of 10, last position 30 gives 40 > 40, which is false.
        // Position 31 gives 41 > 40, so page 1 is requested.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }
}
