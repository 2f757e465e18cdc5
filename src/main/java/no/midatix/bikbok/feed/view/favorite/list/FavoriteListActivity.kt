/*
 * Shows the "Would Wear It" favorites as a two-column grid whose data, view holders and span sizes
 * all come from a presenter. onCreate sets up the layout and toolbar, sends an analytics event,
 * then asks the presenter to fetch items. The activity implements RequiredFavoriteListViewOps, so
 * the presenter can drive the progress bar, errors, adapter setup, notify calls and scrolling
 * through it. The inner adapter holds no list of its own, so every notify call must match a change
 * the presenter has already made. On back, the presenter's unliked items are returned to the
 * caller as the activity result.
 */
package no.midatix.bikbok.feed.view.favorite.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.with

import kotlinx.android.synthetic.main.activity_favorite_list.*

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.toDp
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.feed.presenter.favorite.list.FavoriteItemViewHolder
import no.midatix.bikbok.feed.presenter.favorite.list.ProvidedFavoriteListPresenterOps
import no.midatix.bikbok.feed.view.feed.list.FeedFragment

/**
 *  View of the "Would Wear It" List.
 */
class FavoriteListActivity : CustomFontActivity(), RequiredFavoriteListViewOps {
    /**
     * Resolved through Kodein with this activity as the factory argument, so the presenter
     * receives this view.
     */
    private val presenter: ProvidedFavoriteListPresenterOps by with(this).instance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_list)
        setToolbar()
        MixPanelManager(applicationContext).sendDisplayWouldWearEvent()

        // Called last so the layout and toolbar exist before the presenter uses view callbacks
        // such as setRecyclerAdapter, which touches recycler_likes.
        presenter.fetchItems()
    }

    override fun onBackPressed() {
        val unlikedItems = presenter.unlikedItems
        val intent = Intent()
        // The list is copied into an ArrayList because putStringArrayListExtra only accepts that
        // type; an empty list still produces the extra.
        intent.putStringArrayListExtra(FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS, ArrayList(unlikedItems))
        // Always RESULT_OK, even when nothing was unliked, so the caller reads the list rather
        // than the result code.
        setResult(Activity.RESULT_OK, intent)
        // finish() is called instead of super.onBackPressed() so the result set above is not
        // replaced.
        finish()
    }

    override fun onDestroy() {
        // Flushes queued analytics events before the activity is torn down.
        MixPanelManager(applicationContext).flush()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow goes through onBackPressed, so it returns the same result as the
                // back button.
                onBackPressed()
            }
            else -> {
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun getActivityContext(): FavoriteListActivity {
        return this
    }

    override fun setRecyclerAdapter() {
        // A span count of 2 means the presenter's spanSizeLookup returns each position's width in
        // columns, from 1 to 2.
        val layoutManager = GridLayoutManager(this, 2)
        layoutManager.spanSizeLookup = presenter.getSpanSizeLookup(layoutManager)
        recycler_likes.layoutManager = layoutManager
        // The 2 is converted by toDp before it reaches SpaceItemDecoration.
        recycler_likes.addItemDecoration(SpaceItemDecoration(2.toDp(this)))

        // runOnUiThread runs the block at once when already on the UI thread; otherwise it posts
        // the block to that thread.
        runOnUiThread {
            recycler_likes.adapter = FavoriteListAdapter()
            recycler_likes.itemAnimator = LikeItemAnimator()
        }
    }

    /*
    -------------------------------------------------------------------------------------------------
    RequiredFavoriteListViewOps methods.
    -------------------------------------------------------------------------------------------------
    */

    override fun updateProgressBar(visibility: Int) {
        // Posted to the UI thread so the presenter may call this from any thread; the visibility
        // value is View.VISIBLE, INVISIBLE or GONE.
        runOnUiThread { progress.visibility = visibility }
    }

    override fun showErrorMassage(error: String) {
        Snackbar.make(recycler_likes, error, Snackbar.LENGTH_LONG).show()
    }

    // region "notifyItem" methods
    override fun notifyItemChanged(position: Int) {
        recycler_likes.adapter.notifyItemChanged(position)
    }

    override fun notifyItemRangeChanged(from: Int, count: Int) {
        // The second argument is an item count, not an end position: from 3 and count 2 refreshes
        // positions 3 and 4.
        recycler_likes.adapter.notifyItemRangeChanged(from, count)
    }

    override fun notifyItemRemoved(position: Int) {
        recycler_likes.adapter.notifyItemRemoved(position)
    }

    override fun notifyItemMoved(from: Int, to: Int) {
        recycler_likes.adapter.notifyItemMoved(from, to)
    }
    // endregion

    override fun updateLayout(selectedPosition: Int) {
        // Forces a new layout pass so the grid picks up changed span sizes, then scrolls so the
        // selected position is on screen.
        recycler_likes.layoutManager.requestLayout()
        recycler_likes.scrollToPosition(selectedPosition)
    }

    override fun notifyDataSetChanged() {
        recycler_likes.adapter.notifyDataSetChanged()
    }

    override fun scrollTo(position: Int) {
        recycler_likes.scrollToPosition(position)
    }

    /*
    -------------------------------------------------------------------------------------------------
    Other methods.
    -------------------------------------------------------------------------------------------------
    */

    private fun setToolbar() {
        val toolbar = findViewById<View>(hyper.no.bikbok.R.id.toolbar) as Toolbar
        // The default title is blanked because the title is shown in the toolbar's own TextView
        // instead.
        toolbar.title = ""
        (toolbar.findViewById<View>(R.id.title_wear_it) as TextView).text = getString(R.string.would_wear_it_title)
        setSupportActionBar(toolbar)

        val actionbar = supportActionBar
        // supportActionBar can be null, so the Up arrow is only enabled when an action bar exists.
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /*
    -------------------------------------------------------------------------------------------------
    Inner class.
    -------------------------------------------------------------------------------------------------
    */

    private inner class FavoriteListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The count comes straight from the presenter, so it must already reflect any change
         * before a notify call.
         */
        override fun getItemCount(): Int {
            return presenter.itemCount
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return presenter.getViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // This cast throws ClassCastException if the presenter's getViewHolder ever returns
            // another holder type.
            holder as FavoriteItemViewHolder
            presenter.onBindViewHolder(holder, position)
        }
    }
}
