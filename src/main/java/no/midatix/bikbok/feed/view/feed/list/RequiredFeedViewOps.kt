package no.midatix.bikbok.feed.view.feed.list

import android.content.Context
import android.content.Intent
import android.widget.ImageView

/**
 * Required methods for communicating from the Presenter to the View.
 */
interface RequiredFeedViewOps {
    /*
    -------------------------------------------------------------------------------------------------
    Required methods (without default implementation) to be implemented in FeedFragment:
    -------------------------------------------------------------------------------------------------
    */

    /**
     * Function for getting the activity context.
     * @return The context of the current activity.
     */
    fun getActivityContext(): Context?

    /**
     * Get the background view object from FeedFragment.
     * @return The background view object.
     */
    fun getBackgroundView(): ImageView?

    /**
     * Go to a new activity.
     * @param intent                The intent of the new activity.
     * @param requestCode           The request code of the new activity. null for non-failure activities.
     */
    fun goToActivity(intent: Intent?, requestCode: Int?)

    /**
     * Goes to a given web page provided from the back-end of a product item.
     * @param intent    The intent of the web view activity.
     */
    fun goToArticleWebViewActivity(intent: Intent)

    /**
     * Called when the content has successfully been fetched after launching a new game.
     */
    fun onSuccessFetchContent()

    /**
     * Called when the content could not be fetched.
     * @param message The error to show.
     */
    fun onFailFetchContent(message: String)

    /**
     * Notifies the view when the product has been favorited.
     * @param position  The position of the product in the selected outfit item list.
     */
    fun notifyItemInserted(position: Int)

    /**
     * Notifies the view when the product has been unfavorited.
     * @param position  The position of the product in the selected outfit item list.
     */
    fun notifyItemRemoved(position: Int)

    /**
     *  Notifies the view when a Look has been dislike.
     * @param position  The position of the Look in the Look List.
     */
    fun notifyItemChanged(position: Int)

    /**
     *  Notifies the view when a new game has successfully been loaded.
     * @param from  Start position of the members in the selected outfit list.
     * @param count Number of loaded items.
     */
    fun notifyItemRangeInserted(from: Int, count: Int)

    /**
     * Sets the view bar for setting the user ranking progress.
     * @param points The points shown by the progress indicator.
     */
    fun setProgressIndicator(points: Int)

    /**
     * Set the rank information of the logged-in user to the view.
     * @param progress Users rank information to be set in the view.
     */
    fun setUserProgress(progress: Int)

    /**
     * Set the highlighted level of the current ranking of the logged-in user to the view.
     * @param level The highlighted level of the current ranking of the logged-in user.
     */
    fun setHighlightedLevel(level: Int)
}
