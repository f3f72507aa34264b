/*
 * Pages a grid list. onScrolled counts the adapter's items to tell when the last requested page
 * has arrived. It then asks the subclass for the next page through onLoadMore once the user nears
 * the end.
 */
package com.torravel.snaptik.util

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore once per page when the list is scrolled near its end; a page counts as loaded
 * when the item count grows.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: GridLayoutManager) :
    RecyclerView.OnScrollListener() {
    /**
     * One row of slack. With 3 spans and 30 items, a load starts once the last visible position
     * reaches 28, because 28 + 3 > 30.
     */
    private val visibleThreshold = layoutManager.spanCount
    private var currentPage = 0
    private var previousTotalItemCount = 0
    private var loading = true

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        // A shrinking list, such as one cleared for new data, restarts paging from page 0.
        if (totalItemCount < previousTotalItemCount) reset()
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + visibleThreshold > totalItemCount) {
            // Incremented before the call, so the first load asked for is page 1.
            currentPage++
            onLoadMore(currentPage, totalItemCount)
            loading = true
        }
    }

    fun reset() {
        currentPage = 0
        previousTotalItemCount = 0
        loading = true
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)
}
