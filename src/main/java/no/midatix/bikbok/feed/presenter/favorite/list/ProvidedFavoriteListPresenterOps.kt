/*
 * Contract the favorite list view uses to drive its grid: loading items, span sizes, creating and
 * binding view holders, and reading the ids unliked so far.
 */
package no.midatix.bikbok.feed.presenter.favorite.list

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

interface ProvidedFavoriteListPresenterOps {
  fun getSpanSizeLookup(layoutManager: GridLayoutManager): GridLayoutManager.SpanSizeLookup
  fun fetchItems()
  val itemCount: Int
  fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
  fun onBindViewHolder(holder: FavoriteItemViewHolder, position: Int)
  val unlikedItems: List<String>
}
