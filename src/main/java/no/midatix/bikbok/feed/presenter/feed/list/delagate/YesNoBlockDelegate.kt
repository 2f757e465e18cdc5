/*
 * Binds yes/no question rows in a feed list. Binding shows the question, toggles the divider,
 * loads a desaturated and optionally tinted image, and gives each row a listener that fills the
 * shared fields with that row before delegating to onYesClick or onNoClick. A tap logs an
 * analytics event; a new selection also posts the answer to the backend and flips the question to
 * the chosen answer. startTimer then flips it back after three seconds. The selection flags, timer
 * and call are single fields on the object, so all rows share them.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.animation.ObjectAnimator
import android.content.Context
import android.os.CountDownTimer
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator

import com.google.gson.JsonObject

import java.lang.ref.WeakReference

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.model.block.game.YesNoGameBlock
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.custom.YesNoButton
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

/**
 * Being an object, this holds one set of fields for every row. Each bind overwrites gameBlock,
 * viewHolder and context; each row's listener sets them back to its own row before acting.
 */
object YesNoBlockDelegate : BlockDelegate, YesNoButton.OnYesNoClickListener {

    /**
     * At most one flag is true at a time, and the timer's finish clears both. A repeat tap on the
     * already selected answer skips the post and flip and only logs the event.
     */
    internal var isYesSelected = false
    internal var isNoSelected = false

    /**
     * Cancelled before each new countdown starts, so at most one reset is pending.
     */
    private var timer: CountDownTimer? = null
    private var call: CallExecution<JsonApiContainer>? = null

    /**
     * Reading these before the first bind throws UninitializedPropertyAccessException, so
     * bindViewHolder or onRow must run before any click handler.
     */
    internal lateinit var gameBlock: YesNoGameBlock
    private lateinit var context: Context
    internal lateinit var viewHolder: YesNoBlockViewHolder

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // viewType is passed directly to inflate as a layout resource id. attachToRoot is false,
        // so RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent?.context).inflate(viewType, parent, false)

        return YesNoBlockViewHolder(view)
    }

    override fun bindViewHolder(view: WeakReference<RequiredFeedViewOps>, holder: RecyclerView.ViewHolder, block: FeedBlock) {
        viewHolder = holder as YesNoBlockViewHolder
        gameBlock = block as YesNoGameBlock
        context = holder.itemView.context

        // Both branches are needed because a recycled holder keeps the visibility set by its
        // previous bind.
        if (!block.hasSeparator) {
            holder.itemView.findViewById<View>(R.id.divider_feed).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider_feed).visibility = View.VISIBLE
        }

        viewHolder.question.text = gameBlock.question
        // These locals keep this row's holder and block inside the listener after later binds have
        // overwritten the shared fields.
        val rowHolder = viewHolder
        val rowBlock = gameBlock
        viewHolder.button.setOnYesNoClickListener(object : YesNoButton.OnYesNoClickListener {
            override fun onYesClick() = onRow(rowHolder, rowBlock).onYesClick()
            override fun onNoClick() = onRow(rowHolder, rowBlock).onNoClick()
        })

        val feedImageUrl = block.feedImage
        // A missing or non-displayable URL ends the bind here, which also skips the resize at the
        // end.
        feedImageUrl ?: return

        val optimalSizeUrl = ImageUtil.getDisplayableImageUrl(feedImageUrl,ImageUtil.IMAGE_WIDTH) ?: return
        ImageUtil.displayImageSafely(context, optimalSizeUrl, ImageUtil.IMAGE_WIDTH,1f, viewHolder.image)
        // The callback receives the loaded bitmap and puts a desaturated copy into holder.image.
        // When globalColor is non-null, it also applies that colour as an overlay.
        ImageUtil.displayImageSafely(context, optimalSizeUrl, ImageUtil.IMAGE_WIDTH,1f,holder.itemView) { loadedImage, _ ->

            val desaturated = ImageUtil.desaturateImage(loadedImage)
            holder.image.setImageBitmap(desaturated)

            val displayableGlobalColour = block.globalColor

            displayableGlobalColour?.let {
                ImageUtil.setColorOverlay(holder.image, it)
            }
        }
        // Sizes the image view from the screen width x and the same 1f factor used for both loads.
        ImageUtil.resize(viewHolder.image, context.getScreenSize().x, 1f)
    }

    // Points the shared fields at the tapped row.
    private fun onRow(holder: YesNoBlockViewHolder, block: YesNoGameBlock): YesNoBlockDelegate {
        viewHolder = holder
        gameBlock = block
        context = holder.itemView.context
        return this
    }

    override fun onYesClick() {

        // If id or yes is null, the tap does nothing at all. Otherwise the event is sent on every
        // tap, before the selection check.
        val feedItemId = gameBlock.id ?: return
        val gameYes = gameBlock.yes ?: return
        MixPanelManager(context).sendPlayYesNoEvent(feedItemId, gameYes)

        if (!isYesSelected) {

            viewHolder.button.setYesSelected()
            isYesSelected = true
            isNoSelected = false

            // id was already checked non-null above, so this block always runs.
            gameBlock.id?.let { feedId ->
                val payload = getPayload("yes", feedId)

                call = CallExecution<JsonApiContainer>(context)
                        .call(Backend(context).api.playGame(payload))
                        .execute()
            }

            // This is a two-step flip. The view turns 0→90° over 200 ms, and at 185 ms, almost
            // edge-on, the text is swapped. It then turns 270→360°, which looks the same as
            // −90→0°, so the new text comes in facing forward.
            val rotate = ObjectAnimator.ofFloat(viewHolder.question, "rotationY", 0f, 90f)
            rotate.duration = 200
            rotate.repeatCount = 0
            rotate.interpolator = AccelerateDecelerateInterpolator()
            rotate.start()

            viewHolder.question.postDelayed({
                viewHolder.question.text = gameBlock.yes
                val rotate2 = ObjectAnimator.ofFloat(viewHolder.question, "rotationY", 270f, 360f)
                rotate2.duration = 200
                rotate2.repeatCount = 0
                rotate2.interpolator = AccelerateDecelerateInterpolator()
                rotate2.start()
                // The row and block are passed in, so the countdown keeps them even if the shared
                // fields change.
                startTimer(viewHolder, gameBlock)
            }, 185)

        }

    }

    override fun onNoClick() {

        // Mirrors onYesClick, with the no text and the "no" answer.
        val feedItemId = gameBlock.id ?: return
        val gameNo = gameBlock.no ?: return
        MixPanelManager(context).sendPlayYesNoEvent(feedItemId, gameNo)

        if (!isNoSelected) {

            viewHolder.button.setNoSelected()
            isYesSelected = false
            isNoSelected = true

            gameBlock.id?.let { feedId ->
                val payload = getPayload("no", feedId)

                call = CallExecution<JsonApiContainer>(context)
                        .call(Backend(context).api.playGame(payload))
                        .execute()
            }

            val rotate = ObjectAnimator.ofFloat(viewHolder.question, "rotationY", 0f, 90f)
            rotate.duration = 200
            rotate.repeatCount = 0
            rotate.interpolator = AccelerateDecelerateInterpolator()
            rotate.start()

            viewHolder.question.postDelayed({
                // Shows the no text while the question is edge-on, as in onYesClick.
                viewHolder.question.text = gameBlock.no
                val rotate2 = ObjectAnimator.ofFloat(viewHolder.question, "rotationY", 270f, 360f)
                rotate2.duration = 200
                rotate2.repeatCount = 0
                rotate2.interpolator = AccelerateDecelerateInterpolator()
                rotate2.start()
                startTimer(viewHolder, gameBlock)
            }, 185)

        }
    }

    /**
     * For "yes", this gives {"feedItemId": feedId, "gameType": "yes-no-games", "submission":
     * {"answer": "yes"}}.
     */
    private fun getPayload(yesno: String, feedId: String): JsonObject {
        val json = JsonObject()
        json.addProperty("feedItemId", feedId)
        json.addProperty("gameType", "yes-no-games")

        val submission = JsonObject()
        submission.addProperty("answer", yesno)
        json.add("submission", submission)

        return json
    }

    // After three seconds the selection is reset and the question is flipped back in.
    internal fun startTimer(viewHolder: YesNoBlockViewHolder, gameBlock: YesNoGameBlock) {

        timer?.cancel()

        // Total 3000 ms with 1000 ms ticks. onTick is empty, so only onFinish has any effect.
        timer = object : CountDownTimer(3000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            // viewHolder and gameBlock here are the parameters, not the object fields. The reset
            // therefore applies to the row that started this countdown.
            override fun onFinish() {
                isYesSelected = false
                isNoSelected = false

                val rotate = ObjectAnimator.ofFloat(viewHolder.question, "rotationY", 0f, 90f)
                rotate.duration = 200
                rotate.repeatCount = 0
                rotate.interpolator = AccelerateDecelerateInterpolator()
                rotate.start()


                viewHolder.question.postDelayed({
                    // Restores the original question using the same 185 ms edge-on swap as the
                    // answer flip.
                    viewHolder.question.text = gameBlock.question
                    val rotate2 = ObjectAnimator.ofFloat(viewHolder.question, "rotationY", 270f, 360f)
                    rotate2.duration = 200
                    rotate2.repeatCount = 0
                    rotate2.interpolator = AccelerateDecelerateInterpolator()
                    rotate2.start()
                }, 185)

            }
        }.start()

    }

}
