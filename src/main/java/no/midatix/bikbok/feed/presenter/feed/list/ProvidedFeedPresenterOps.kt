/*
 * Operations the feed view calls on its presenter: connectivity check, fetching and paging,
 * RecyclerView adapter callbacks, favorite updates for product blocks, scroll effects and progress
 * bar updates.
 */
package no.midatix.bikbok.feed.presenter.feed.list

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

interface ProvidedFeedPresenterOps {
    fun cancelRequest()
    fun isAppConnected(): Boolean
    fun fetchContent()
    fun fetchCachedContent()
    fun fetchMore()
    fun getItemCount(): Int
    fun getItemViewType(position: Int): Int
    fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder?
    fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int)
    fun addProductAsFavorite(list: List<String>?)
    fun removeProductAsFavorite(list: List<String>?)
    /**
     * firstItemPosition and lastItemPosition form an inclusive range.
     */
    fun onRecyclerScroll(recyclerView: RecyclerView, firstItemPosition: Int, lastItemPosition: Int, dy: Int)
    fun setProgressBar()
    fun updateProgressBar()
}
