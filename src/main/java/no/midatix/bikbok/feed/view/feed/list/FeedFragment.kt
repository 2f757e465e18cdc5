package no.midatix.bikbok.feed.view.feed.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import kotlinx.android.synthetic.main.fragment_feed.*

import no.midatix.bikbok.R
import no.midatix.bikbok.feed.presenter.feed.list.ProvidedFeedPresenterOps
import no.midatix.bikbok.feed.util.LoggingLinearLayoutManager
import no.midatix.bikbok.feed.view.favorite.list.FavoriteListActivity

/**
 * Feed screen. Blocks, view holders and scroll effects come from the presenter; the list pages
 * on scroll and is refreshed by swipe. The header shows the membership progress and opens the
 * "Would Wear It" list.
 */
class FeedFragment : Fragment(), RequiredFeedViewOps, SwipeRefreshLayout.OnRefreshListener {
    lateinit var presenter: ProvidedFeedPresenterOps
    /**
     * Kept by the fragment, so the notify methods reach it whether or not the view exists.
     */
    private val adapter = FeedAdapter()

    companion object {
        /**
         * Result key of the product ids liked in a game or unliked in the favorites list.
         */
        const val FAVORITE_ACTIVITY_REMOVED_PRODUCTS = "FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS"
        /**
         * Request code of the favorites list, apart from the games' GAME_ACTIVITY_CODE.
         */
        const val FAVORITE_ACTIVITY_CODE = 200
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LoggingLinearLayoutManager(view.context)
        feed_recycler_view.layoutManager = layoutManager
        feed_recycler_view.adapter = adapter
        feed_recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val last = layoutManager.findLastVisibleItemPosition()
                presenter.onRecyclerScroll(recyclerView, layoutManager.findFirstVisibleItemPosition(), last, dy)
                // The next page is asked for once the last row is in sight.
                if (last >= 0 && last == presenter.getItemCount() - 1) presenter.fetchMore()
            }
        })
        refresh_layout.setOnRefreshListener(this)
        // The spinner shows until onSuccessFetchContent or onFailFetchContent.
        refresh_layout.isRefreshing = true
        feed_favorites.setOnClickListener {
            startActivityForResult(Intent(activity, FavoriteListActivity::class.java), FAVORITE_ACTIVITY_CODE)
        }
        // The stored profile draws the bar at once; the fetched one redraws it.
        presenter.setProgressBar()
        presenter.updateProgressBar()
        presenter.fetchContent()
    }

    override fun onDestroyView() {
        // No feed result is delivered to a view that is gone.
        presenter.cancelRequest()
        super.onDestroyView()
    }

    override fun onRefresh() {
        presenter.fetchContent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val products = data?.getStringArrayListExtra(FAVORITE_ACTIVITY_REMOVED_PRODUCTS)
        when (requestCode) {
            // The games return the products liked while playing.
            resources.getInteger(R.integer.GAME_ACTIVITY_CODE) -> presenter.addProductAsFavorite(products)
            // The favorites list returns the products unliked there.
            FAVORITE_ACTIVITY_CODE -> presenter.removeProductAsFavorite(products)
        }
    }

    //region RequiredFeedViewOps
    override fun getActivityContext(): Context? = activity

    override fun getBackgroundView(): ImageView? = feed_background

    override fun goToActivity(intent: Intent?, requestCode: Int?) {
        if (requestCode != null) startActivityForResult(intent, requestCode) else startActivity(intent)
    }

    override fun goToArticleWebViewActivity(intent: Intent) {
        startActivity(intent)
    }

    override fun onSuccessFetchContent() {
        refresh_layout?.isRefreshing = false
        adapter.notifyDataSetChanged()
    }

    override fun onFailFetchContent(message: String) {
        refresh_layout?.isRefreshing = false
        view?.let { Snackbar.make(it, message, Snackbar.LENGTH_LONG).show() }
    }

    override fun notifyItemInserted(position: Int) = adapter.notifyItemInserted(position)

    override fun notifyItemRemoved(position: Int) = adapter.notifyItemRemoved(position)

    override fun notifyItemChanged(position: Int) = adapter.notifyItemChanged(position)

    override fun notifyItemRangeInserted(from: Int, count: Int) = adapter.notifyItemRangeInserted(from, count)

    override fun setProgressIndicator(points: Int) {
        // The profile may arrive after the view is gone, hence the safe calls here and below.
        progress_indicator?.text = getString(R.string.feed_points, points)
    }

    override fun setUserProgress(progress: Int) {
        user_progress?.let {
            it.layoutParams.width = progress
            it.requestLayout()
        }
    }

    override fun setHighlightedLevel(level: Int) {
        listOf(level_one, level_two, level_three, level_four).forEachIndexed { index, textView ->
            textView?.isSelected = index + 1 == level
        }
    }
    //endregion

    private inner class FeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = presenter.getItemCount()

        override fun getItemViewType(position: Int): Int = presenter.getItemViewType(position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? =
                presenter.createViewHolder(parent, viewType)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            presenter.bindViewHolder(holder, position)
        }
    }
}
