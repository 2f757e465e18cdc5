package no.midatix.bikbok.feed.view.favorite.list

import android.content.Context

/**
 * View of the "Would Wear It" list.
 *
 * Required methods for communicating from the Presenter to the View.
 */
interface RequiredFavoriteListViewOps {
    // region Required methods to be implemented in FavoriteListActivity:

    /**
     *  Get the activity context.
     *  @return The context of the current activity.
     */
    fun getActivityContext(): Context

    /**
     *  Sets the recycler view for the likes grid.
     */
    fun setRecyclerAdapter()
    // endregion

    /**
     *  Updates the visibility of the progress bar.
     *  @param visibility   The visibility status of the progress bar.
     */
    fun updateProgressBar(visibility: Int)

    /**
     *  Shows an error message.
     *  @param error    The error message.
     */
    fun showErrorMassage(error: String)

    // region "notifyItem" methods
    fun notifyItemChanged(position: Int)
    /**
     * The second argument is passed on as an item count, not as the last position.
     */
    fun notifyItemRangeChanged(from: Int, count: Int)
    fun notifyItemRemoved(position: Int)
    /**
     * Both arguments are adapter positions before the move.
     */
    fun notifyItemMoved(from: Int, to: Int)
    /**
     * Rebinds every item and skips the per-item change animations.
     */
    fun notifyDataSetChanged()
    // endregion

    /**
     * Requests a new layout of the grid and scrolls it to the given position.
     * @param selectedPosition  The position to scroll to.
     */
    fun updateLayout(selectedPosition: Int)

    /**
     * Scrolls the grid to the given position.
     * @param position  The position of the item to scroll to.
     */
    fun scrollTo(position: Int)
}
