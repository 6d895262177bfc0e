/*
 * Subclasses supply the paging state through isLoading and isLastPage and do the fetch in
 * loadMoreItems. Positions are read from the layout manager given at construction, not from the
 * RecyclerView passed to onScrolled, so that manager must be the one attached to the list.
 */
package com.callalix.mcc.Utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls loadMoreItems once the last row scrolls into view, unless a load is running or the last
 * page is already shown.
 */
public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {

    LinearLayoutManager layoutManager;

    public PaginationScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        // Example: with 10 rows visible, the first visible at position 90 and 100 items in total,
        // 10 + 90 >= 100 starts a load. Nothing laid out gives a first position of -1, which the
        // >= 0 check rejects. The check runs on every scroll event, so isLoading must already be
        // true when loadMoreItems returns, or the next scroll calls it again.
        if (!isLoading() && !isLastPage() && firstVisibleItemPosition >= 0
                && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
            loadMoreItems();
        }
    }

    protected abstract void loadMoreItems();

    public abstract int getTotalPageCount();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();
}
