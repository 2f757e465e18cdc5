/*
 * Sits between the feed screen and its model, answering the RecyclerView adapter's count, type,
 * create and bind calls from the model's blocks and relaying fetch results to the view. The view
 * is held only weakly, so every call to it goes through view.get() and is silently skipped once
 * the view is gone. Paging is guarded by isLoadingMore, which fetchMore sets and fetchContent,
 * onSuccessFetchMore and onFailFetchContent clear. It also drives scroll effects on advert and
 * game rows and sizes the membership progress bar.
 */
package no.midatix.bikbok.feed.presenter.feed.list

import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ViewGroup

import com.google.gson.Gson

import java.lang.ref.WeakReference

import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.toDp
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.feed.model.ProvidedFeedModelOps
import no.midatix.bikbok.feed.model.block.BlockFactory
import no.midatix.bikbok.feed.model.block.ProductBlock
import no.midatix.bikbok.feed.presenter.feed.list.delagate.AdvertBlockViewHolder
import no.midatix.bikbok.feed.presenter.feed.list.delagate.BlockDelegateFactory
import no.midatix.bikbok.feed.util.BlockAnimator
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.memoryorm.Memory

class FeedPresenter(private val view: WeakReference<RequiredFeedViewOps>) : ProvidedFeedPresenterOps, RequiredFeedPresenterOps {

    /**
     * Must be assigned before any fetch, count or bind call; reading it earlier throws.
     */
    lateinit var model: ProvidedFeedModelOps
    /**
     * Evaluated once on first use; if no context exists then, the null result stays cached and
     * advert transparency updates do nothing.
     */
    private val screenHeight: Int? by lazy {
        view.get()?.getActivityContext()?.let { it.getScreenSize()?.y }
    }
    /**
     * Blocks repeat fetchMore calls until onSuccessFetchMore, a failure or a full fetch clears it.
     */
    private var isLoadingMore = false

    override fun getActivityContext(): Context? {
        return view.get()?.getActivityContext()
    }

    /**
     * False when the view or its context is gone; otherwise whether an active network is connected
     * or connecting.
     */
    override fun isAppConnected(): Boolean {
        val context = view.get()?.getActivityContext()
        return if (context != null) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnectedOrConnecting
        } else {
            false
        }
    }

    override fun fetchContent() {
        isLoadingMore = false
        model.fetchContent()
    }

    override fun fetchCachedContent() {
        model.fetchCachedContent()
    }

    override fun fetchMore() {
        // Calls made while a page is still loading are dropped, not queued.
        if (isLoadingMore.not()) {
            Log.d("TEST", "presenter fetching more")
            isLoadingMore = true
            model.fetchMore()
        }
    }

    override fun getItemCount(): Int {
        return model.getItemCount()
    }

    override fun getItemViewType(position: Int): Int {
        // A position with no block yields a null type and so NO_VIEW.
        return BlockViewTypeFactory.getViewType(model.getBlockAtPosition(position)?.type)
    }

    override fun createViewHolder(parent: ViewGroup?,
                                  viewType: Int): RecyclerView.ViewHolder? {
        // viewType is the layout id chosen by BlockViewTypeFactory.
        return BlockDelegateFactory.getViewHolder(parent, viewType)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        holder?.let {
            model.getBlockAtPosition(position)?.let { block ->
                BlockDelegateFactory.bindViewHolder(view, it, block)
            }
        }
    }

    override fun addProductAsFavorite(list: List<String>?) {
        updateProductLikeStatus(list, true)
    }

    override fun removeProductAsFavorite(list: List<String>?) {
        updateProductLikeStatus(list, false)
    }

    override fun onRecyclerScroll(recyclerView: RecyclerView, firstItemPosition: Int, lastItemPosition: Int, dy: Int) {
        // Visits the visible range inclusively; positions without a bound holder are skipped, and
        // view types other than ADVERT and GAME get no effect.
        for (position in firstItemPosition..lastItemPosition) {
            recyclerView.findViewHolderForAdapterPosition(position)?.let {
                val viewType = it.itemViewType
                when(viewType) {
                    BlockViewTypeFactory.ADVERT -> {
                        // Relies on ADVERT holders being AdvertBlockViewHolder; any other class
                        // here throws ClassCastException.
                        updateAdvertBlockTransparency(it as AdvertBlockViewHolder)
                    }
                    BlockViewTypeFactory.GAME -> {
                        BlockAnimator.animateGameSquare(it, recyclerView.measuredHeight)
                    }
                }
            }
        }
    }

    override fun cancelRequest() {
        model.cancelRequest()
    }

    override fun setProgressBar() {
        view.get()?.getActivityContext()?.let {
            model.getProfile()?.let { profile ->
                val screenWidth = it.getScreenSize().x - 8.toDp(it) * 2
                // A profile without membership data counts as level 1 with 1 point.
                val level = profile.membership?.level?.levelId ?: 1
                val point = profile.membership?.points ?: 1
                // The cap applies to the width only; the indicator still receives the real points.
                val pointForCalcul = Math.min(point, 10000)

                // Levels 1 to 4 each take a quarter of the bar; level 4 shares the level 3 range
                val width = when (level) {
                    // Integer maths evaluated left to right: with a 1000px bar and level 2 at 2750
                    // points, (2750-500)/45 = 50, 50*250/100 = 125, width 250+125 = 375.
                    2 -> (screenWidth / 4) + ((pointForCalcul - 500) / 45 * (screenWidth / 4) / 100)
                    // Example at level 3 with 7500 points and a 1000px bar: (7500-5000)/50 = 50,
                    // 50*250/100 = 125, width 500+125 = 625.
                    3, 4 -> (screenWidth / 2) + ((pointForCalcul - 5000) / 50 * (screenWidth / 4) / 100)
                    else -> pointForCalcul / 5 * (screenWidth / 4) / 100
                }

                view.get()?.setHighlightedLevel(level)
                view.get()?.setProgressIndicator(point)
                view.get()?.setUserProgress(width)
            }
        }
    }

    override fun updateProgressBar() {
        val context = view.get()?.getActivityContext()
        if (context == null) {
            return
        }
        // Loads the profile from the backend; only success is acted on, and a missing context
        // stops before any request.
        CallExecution<JsonApiContainer>(context)
                .call(Backend(context).api.getProfile())
                .onSuccess { container, code -> onSuccessGetProfile(context, container) }
                .onFailure { message, code -> }
                .execute()
    }

    override fun onSuccessFetchContent() {
        view.get()?.onSuccessFetchContent()
    }

    override fun onSuccessFetchMore(from: Int, count: Int) {
        // Clears the guard so the next fetchMore is accepted, then tells the view which range was
        // appended.
        isLoadingMore = false
        view.get()?.notifyItemRangeInserted(from, count)
    }

    override fun onFailFetchContent(message: String) {
        isLoadingMore = false
        view.get()?.onFailFetchContent(message)
    }

    private fun updateProductLikeStatus(list: List<String>?, isLiked: Boolean) {
        model.getBlocks().forEach {
            if (it.type == BlockFactory.PRODUCT) {
                val productBlock = it as ProductBlock
                val productBlockId = productBlock.variant?.id
                // A null list matches nothing, so no block changes.
                if (list?.contains(productBlockId) == true) {
                    productBlock.variant?.liked = isLiked
                    // The liked flag is set either way; only blocks the model can place get a
                    // change notification.
                    val blockPosition = model.getBlockPosition(it)
                    blockPosition?.let {
                        view.get()?.notifyItemChanged(blockPosition)
                    }
                }
            }
        }
    }

    private fun updateAdvertBlockTransparency(holder: AdvertBlockViewHolder) {
        val location = IntArray(2)
        holder.itemView.getLocationOnScreen(location)
        val aThirdOfTheView = holder.itemView.height.toFloat() / 3

        screenHeight?.let { height ->
            if (location[1] < height && location[1] > 2 * aThirdOfTheView) {
                holder.space.alpha = 1 - (height - location[1]) / aThirdOfTheView
            } else if (location[1] < 2 * aThirdOfTheView && location[1] > -2 * aThirdOfTheView) {
                holder.space.alpha = 0f
            } else if (location[1] < -2 * aThirdOfTheView && location[1] > -3 * aThirdOfTheView) {
                holder.space.alpha = 1 - (height - Math.abs(location[1])) / aThirdOfTheView
            }
        }
    }

    private fun onSuccessGetProfile(context: Context, container: JsonApiContainer?) {
        val mGson = Gson()
        val profile: Profile? = mGson.fromJson(container?.data?.attributes, Profile::class.java)

        if (profile != null) {
            profile.id = container?.data?.id
            val memory = Memory(context)
            // Existing Profile rows are cleared before the new profile is saved, then the bar is
            // redrawn.
            memory.emptyTable(Profile::class.java.simpleName, null)
            memory.save(profile)
            setProgressBar()
        }
    }
}
