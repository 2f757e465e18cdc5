/*
 * A drag-and-drop game that pairs three faces with three bodies. Faces sit in item order and
 * bodies in a shuffled order, and each drop fills the first empty result slot. When all three
 * slots stay filled through a one-second timer, the game is registered through the base activity.
 * The touch and drag listeners share the isMatched flag and resultList with createResultItem and
 * removeResult. Afterwards onGameActivityRegistered slides the play area away, showResults scores
 * the pairs by tag name and fills the pager, and onPointsAnimated slides the pager in.
 */
package no.midatix.bikbok.game.view.activity

import android.content.ClipData
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView

import com.squareup.picasso.Picasso

import java.io.Serializable
import java.util.Collections
import java.util.Random

import kotlinx.android.synthetic.main.activity_game_match.*

import no.midatix.bikbok.R
import no.midatix.bikbok.feed.model.block.game.FeedBlockGame
import no.midatix.bikbok.feed.model.block.game.MatchGameBlock
import no.midatix.bikbok.feed.model.block.game.MatchGameBlockItem
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.game.view.BaseGameActivity
import no.midatix.bikbok.game.view.fragment.MatchGameResultFragment

class MatchGameActivity : BaseGameActivity() {

    /**
     * Bundle keys under which ResultPagerAdapter passes each page's image URL, name and correct or
     * incorrect text to MatchGameResultFragment.
     */
    companion object {
        val RESULT_EXTRA = "result_extra"
        val IMAGE_URL_EXTRA = "image_url_extra"
        val NAME_EXTRA = "name_extra"
    }

    /**
     * Pixel width used for every face, body and result image, both in the requested URL and in the
     * Picasso resize. It is one third of ImageUtil.IMAGE_WIDTH with integer division, so a width
     * of 1000 would give 333.
     */
    private val widthImage = ImageUtil.IMAGE_WIDTH / 3
    /**
     * Shared by all three body listeners. It is reset to false when a drag starts and set to true
     * on a drop. DRAG_ENDED then reads it to decide whether the dragged face becomes visible
     * again.
     */
    internal var isMatched = false
    /**
     * Started only when the third slot becomes visible. Both removeResult and onDestroy cancel it.
     */
    private var finishGameCounter: CountDownTimer? = null

    private var matchGameBlock: MatchGameBlock? = null

    /**
     * Once set by the timer, removeResult ignores slot clicks, so the pairings are fixed for
     * scoring.
     */
    private var isGameFinished: Boolean = false

    /**
     * Index i holds the pairing shown in slot i (result_one, result_two, result_three).
     * createResultItem writes to that index, and the slot click handlers, showResults and the
     * pager read indexes 0 to 2.
     */
    private var resultList: MutableList<ResultObject> = arrayListOf()

    /**
     * Links the face and body views, which are hidden while paired, to the slot container and its
     * two image views. This lets removeResult restore exactly the pair that was placed there.
     */
    private data class ResultObject(var faceView: View,
                                    var bodyView: View,
                                    var container: FrameLayout,
                                    var resultFace: ImageView,
                                    var resultBody: ImageView)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_match)

        // The extras must carry a MatchGameBlock under FeedBlockGame.SERIALIZABLE, otherwise this
        // cast throws.
        matchGameBlock = intent.extras.getSerializable(FeedBlockGame.SERIALIZABLE) as MatchGameBlock
        matchGameBlock?.globalColor?.let {
            ImageUtil.setColorOverlay(back_image, it)
        }

        matchGameBlock?.feedImage?.let {
            // The background uses a gray-shaded version of the feed image, requested at the screen
            // width.
            var imageUrl = ImageUtil.getImageInGrayShade(it, screenSize.x)
            Picasso.with(this).load(imageUrl).into(back_image)
        }
        matchGameBlock?.gameTitle?.let {
            title_game.text = it
        }

        result_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Exactly one indicator is enabled per page, and any position above 1 lights the third
            // indicator.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    findViewById<View>(R.id.first_page_indicator).isEnabled = true
                    findViewById<View>(R.id.second_page_indicator).isEnabled = false
                    findViewById<View>(R.id.third_page_indicator).isEnabled = false
                } else if (position == 1) {
                    findViewById<View>(R.id.first_page_indicator).isEnabled = false
                    findViewById<View>(R.id.second_page_indicator).isEnabled = true
                    findViewById<View>(R.id.third_page_indicator).isEnabled = false
                } else {
                    findViewById<View>(R.id.first_page_indicator).isEnabled = false
                    findViewById<View>(R.id.second_page_indicator).isEnabled = false
                    findViewById<View>(R.id.third_page_indicator).isEnabled = true
                }
            }
        })

        // Click Cancel Button; onDestroy stops a pending finish
        game_cancel_btn.setOnClickListener {
            finish()
        }

        // Bind touch event for face images
        first_face.setOnTouchListener(DragTouchListener())
        second_face.setOnTouchListener(DragTouchListener())
        third_face.setOnTouchListener(DragTouchListener())

        // Bind Drop event for body
        first_body.setOnDragListener(MatchDragListener())
        second_body.setOnDragListener(MatchDragListener())
        third_body.setOnDragListener(MatchDragListener())

        // Bind Click event for results
        result_one.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Slot one always maps to index 0, matching the pos that createResultItem uses
                // when it fills result_one.
                removeResult(resultList[0])
            }
        })

        result_two.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                removeResult(resultList[1])
            }
        })

        result_three.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                removeResult(resultList[2])
            }
        })



        // Bind data for image
        loadGameImages()

    }

    override fun onDestroy() {
        // A pending finish would register the game for a closed screen.
        finishGameCounter?.cancel()
        super.onDestroy()
    }

    /**
     * Called with the awarded points. It slides the three slots off the bottom at 0, 100 and 200
     * ms, the separator at 300 ms and the title at 500 ms. The end of the title animation switches
     * the title text and calls showResults.
     */
    override fun onGameActivityRegistered(pointsAwarded: Int) {
        val height = screenSize.y
        result_one.postDelayed({
            // A TranslateAnimation moves only the drawing, and the view snaps back when it ends.
            // Setting INVISIBLE in onAnimationEnd keeps it gone after it slides from its
            // translationY down to the screen height.
            val anim = TranslateAnimation(0f, 0f, result_one.translationY, height.toFloat())
            anim.duration = 400
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    result_one.visibility = View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            result_one.startAnimation(anim)

        }, 0)
        result_two.postDelayed({
            val anim = TranslateAnimation(0f, 0f, result_two.translationY, height.toFloat())
            anim.duration = 400
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    result_two.visibility = View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            result_two.startAnimation(anim)

        }, 100)
        result_three.postDelayed({
            val anim = TranslateAnimation(0f, 0f, result_three.translationY, height.toFloat())
            anim.duration = 400
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    result_three.visibility = View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            result_three.startAnimation(anim)

        }, 200)


        image_separator.postDelayed({
            val anim = TranslateAnimation(0f, 0f, image_separator.translationY, height.toFloat())
            anim.duration = 350
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    image_separator.visibility = View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            image_separator.startAnimation(anim)

        }, 300)

        title_container.postDelayed({
            val anim = TranslateAnimation(0f, 0f, title_container.translationY, height.toFloat())
            anim.duration = 250
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    title_game.setText(R.string.game_result_title)
                    showResults(pointsAwarded)
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            title_container.startAnimation(anim)

        }, 500)
    }

    private fun loadGameImages() {

        // Expects at least three items. Face i always shows item i, so only the body order varies
        // between games.
        val faceItem1 = matchGameBlock?.items?.get(0)
        val faceItem2 = matchGameBlock?.items?.get(1)
        val faceItem3 = matchGameBlock?.items?.get(2)

        setPicture(faceItem1?.images?.face, first_face)
        setPicture(faceItem2?.images?.face, second_face)
        setPicture(faceItem3?.images?.face, third_face)

        // The tag's name is what scoring compares. The item is kept on faces only, for the result
        // pages.
        first_face.tag = TagObject(faceItem1?.name, faceItem1?.images?.face, faceItem1)
        second_face.tag = TagObject(faceItem2?.name, faceItem2?.images?.face, faceItem2)
        third_face.tag = TagObject(faceItem3?.name, faceItem3?.images?.face, faceItem3)

        // Set random index

        val bodyImages = mutableListOf<Int>(0, 1, 2)
        Collections.shuffle(bodyImages, Random(System.nanoTime()))

        setPicture(matchGameBlock?.items?.get(bodyImages[0])?.images?.clothes, first_body)
        setPicture(matchGameBlock?.items?.get(bodyImages[1])?.images?.clothes, second_body)
        setPicture(matchGameBlock?.items?.get(bodyImages[2])?.images?.clothes, third_body)

        // Body tags hold just the name and clothes URL, with no item. The pager takes the full
        // image and name from the face tag.
        first_body.tag = TagObject(matchGameBlock?.items?.get(bodyImages[0])?.name,
                matchGameBlock?.items?.get(bodyImages[0])?.images?.clothes, null)
        second_body.tag = TagObject(matchGameBlock?.items?.get(bodyImages[1])?.name,
                matchGameBlock?.items?.get(bodyImages[1])?.images?.clothes, null)
        third_body.tag = TagObject(matchGameBlock?.items?.get(bodyImages[2])?.name,
                matchGameBlock?.items?.get(bodyImages[2])?.images?.clothes, null)

    }

    /**
     * A null URL leaves the view untouched. In Picasso, resize with a height of 0 keeps the aspect
     * ratio at widthImage wide.
     */
    private fun setPicture(imageUrl: String?, imageView: ImageView) {
        imageUrl?.let {
            val imageUrlMatch = ImageUtil.getDisplayableImageUrl(it, widthImage)
            Picasso.with(this).load(imageUrlMatch).resize(widthImage, 0).into(imageView)
        }
    }

    /**
     * Puts the face and body back in play and hides the slot. The finish timer is cancelled so a
     * board that was just full cannot end the game. The resultList entry stays until a new drop
     * into that slot replaces it.
     */
    private fun removeResult(resultObject: ResultObject) {
        if (!isGameFinished) {
            finishGameCounter?.cancel()
            resultObject.faceView.visibility = View.VISIBLE
            resultObject.bodyView.visibility = View.VISIBLE
            resultObject.container.visibility = View.GONE

            // Once every slot is GONE again, the instructions return, reversing what
            // createResultItem hid.
            if (result_one.visibility == View.GONE &&
                    result_two.visibility == View.GONE &&
                    result_three.visibility == View.GONE) {
                description_game.visibility = View.VISIBLE
            }
        }

    }

    private inner class DragTouchListener : View.OnTouchListener {

        /**
         * Starts a drag only on ACTION_DOWN and returns false for other actions. The shadow is
         * built from the face's parent FrameLayout.
         */
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                val parentLayout = view.parent as FrameLayout
                // The shadow is drawn during startDrag, so the white background set just before is
                // captured in it. The background is cleared again right after.
                parentLayout.setBackgroundColor(Color.WHITE)
                val data = ClipData.newPlainText("", "")
                val shadowBuilder = View.DragShadowBuilder(parentLayout)
                // The face view is passed as the drag's local state, and MatchDragListener reads
                // it back as event.localState. The clip data is empty and the flags are 0.
                view.startDrag(data,
                        shadowBuilder,
                        view,
                        0)
                // The dragged face is hidden and all faces are dimmed until DRAG_ENDED restores
                // them.
                view.visibility = View.INVISIBLE
                parentLayout.setBackgroundColor(Color.TRANSPARENT)
                first_face.alpha = 0.5f
                second_face.alpha = 0.5f
                third_face.alpha = 0.5f

                return true
            } else {
                return false
            }
        }
    }

    inner class MatchDragListener : View.OnDragListener {
        /**
         * Returns true for every action. Returning true from DRAG_STARTED is what keeps each body
         * receiving later events of that drag.
         */
        override fun onDrag(v: View, event: DragEvent): Boolean {

            val view = event.localState as View
            when (event.action) {
                // Every body gets this when any drag begins, so all bodies dim and the shared
                // isMatched flag is reset.
                DragEvent.ACTION_DRAG_STARTED -> {
                    v.alpha = 0.5f
                    isMatched = false
                }

                DragEvent.ACTION_DRAG_EXITED -> {
                    v.alpha = 0.5f
                    val parentLayout = v.parent as FrameLayout
                    parentLayout.setBackgroundColor(Color.TRANSPARENT)
                }

                // view is the dragged face and v is the body it landed on. Both are hidden, and
                // the pair goes to the first free slot.
                DragEvent.ACTION_DROP -> {
                    val parentLayout = v.parent as FrameLayout
                    parentLayout.setBackgroundColor(Color.TRANSPARENT)
                    createResultItem(view, v)
                    view.visibility = View.INVISIBLE
                    v.visibility = View.INVISIBLE
                    isMatched = true

                }

                // Sent to all three bodies, so the posted block can run up to three times. After
                // an unmatched drop the first run makes the face VISIBLE, and the later runs then
                // skip. A drop outside any body leaves isMatched false, so the face returns.
                DragEvent.ACTION_DRAG_ENDED -> {

                    v.alpha = 1f
                    view.post(Runnable {
                        if (view.visibility != View.VISIBLE) {
                            if (!isMatched) {
                                view.visibility = View.VISIBLE
                            }
                            first_face.alpha = 1f
                            second_face.alpha = 1f
                            third_face.alpha = 1f

                        }

                    })

                }

                DragEvent.ACTION_DRAG_LOCATION -> {
                }

                // Highlights the body under the drag, and DRAG_EXITED undoes it.
                DragEvent.ACTION_DRAG_ENTERED -> {
                    v.alpha = 1f
                    val parentLayout = v.parent as FrameLayout
                    parentLayout.setBackgroundColor(Color.WHITE)

                }
            }
            return true
        }
    }

    private fun createResultItem(faceView: View, bodyView: View) {
        val resultObject: ResultObject
        var pos = 0
        // Picks the first slot whose container is GONE. For example, with slots one and three
        // filled, the pair goes to slot two at pos 1.
        if (result_one.visibility == View.GONE) {
            resultObject = ResultObject(faceView,
                    bodyView,
                    result_one,
                    result_one_face,
                    result_one_body)
            pos = 0
        } else if (result_two.visibility == View.GONE) {
            resultObject = ResultObject(faceView,
                    bodyView,
                    result_two,
                    result_two_face,
                    result_two_body)
            pos = 1
        } else {
            resultObject = ResultObject(faceView,
                    bodyView,
                    result_three,
                    result_three_face,
                    result_three_body)
            pos = 2
        }

        // Set image face
        val imageUrlMatch = ImageUtil.getDisplayableImageUrl((resultObject.faceView.tag as TagObject).imageUrl, widthImage)
        Picasso.with(this).load(imageUrlMatch).resize(widthImage, 0).into(resultObject.resultFace)

        // Set image body
        val imageUrlMatchBody = ImageUtil.getDisplayableImageUrl((resultObject.bodyView.tag as TagObject).imageUrl, widthImage)
        Picasso.with(this).load(imageUrlMatchBody).resize(widthImage, 0).into(resultObject.resultBody)

        // Replaces the entry already at pos or appends a new one. For example, the first drop adds
        // at 0, and refilling a freed slot two removes index 1, then inserts at 1.
        if (resultList.size > pos) {
            resultList.removeAt(pos)
        }
        resultList.add(pos, resultObject)

        resultObject.container.visibility = View.VISIBLE


        // When all three slots are visible, a one-second timer with 100 ms ticks begins, and
        // onTick does nothing. onFinish checks all three slots again before it ends the game.
        if (result_one.visibility == View.VISIBLE
                && result_two.visibility == View.VISIBLE
                && result_three.visibility == View.VISIBLE
            ) {
            finishGameCounter = object : CountDownTimer(1000, 100) {
                override fun onTick(millisUntilFinished: Long) {


                }

                override fun onFinish() {
                    if (result_one.visibility == View.VISIBLE
                            && result_two.visibility == View.VISIBLE
                            && result_three.visibility == View.VISIBLE) {
                        // Set before finishTheGame so that slot clicks are ignored from then on.
                        isGameFinished = true
                        finishTheGame()
                    }
                }
            }.start()
        }
        // Any placed pair hides the instructions, and removeResult shows them again when the board
        // empties.
        description_game.visibility = View.GONE
    }


    private fun finishTheGame() {
        // Requires a non-null block and id. The payload is tagged "match-games" and handed to the
        // base class for registration.
        val payload = presenter.getGamePayload("match-games",
                matchGameBlock!!.id!!)
        registerGameActivity(payload)

    }


    /**
     * Slides the title back in from the right edge over 300 ms. Then it counts the slots whose
     * face and body tag names are equal. For example, pairs (A,A), (B,C) and (C,B) score 1. It
     * needs three entries in resultList.
     */
    internal fun showResults(pointsAwarded: Int) {

        val screenWidth = screenSize.x
        val anim = TranslateAnimation(screenWidth.toFloat(),
                title_container.translationX,
                title_container.translationY,
                title_container.translationY)
        anim.duration = 300
        title_container.startAnimation(anim)

        var point = 0
        for (i in 0..2) {
            if ((resultList.get(i).faceView.tag as TagObject).name
                    ==
                    (resultList.get(i).bodyView.tag as TagObject).name) {
                point++
            }
        }

        // set pager
        result_pager.adapter = ResultPagerAdapter(supportFragmentManager)
        // The pager starts on page 0, so the first indicator is enabled to match. onPageSelected
        // handles later swipes.
        result_pager.currentItem = 0

        first_page_indicator.isEnabled = true
        second_page_indicator.isEnabled = false
        third_page_indicator.isEnabled = false

        // A score of 0 picks the bad-results text. Any other score uses the normal results text.
        val description = if (point == 0) {
            getString(R.string.match_game_bad_results)
        } else {
            getString(R.string.match_game_results)
        }

        // Shows the block's point value, together with a description formatted with the number of
        // correct pairs.
        result_container.bindView(matchGameBlock!!.points!!.toString(),
                String.format(getString(R.string.match_game_results_description),
                        "" + point), description)

        animateResultPoints(result_container)
        // When no points were awarded, the circle and the result description are hidden.
        if (pointsAwarded == 0) {
            findViewById<View>(R.id.circle_layout).visibility = View.GONE
            (findViewById(hyper.no.bikbok.R.id.result_description) as View).visibility = View.GONE
        }
    }

    /**
     * Slides the pager and its indicators in from the right over 300 ms. They become visible only
     * when their animation starts, so they never appear before sliding.
     */
    override fun onPointsAnimated() {
        val anim1 = TranslateAnimation(screenSize.x.toFloat(),
                result_pager.translationX,
                result_pager.translationY,
                result_pager.translationY)
        anim1.duration = 300
        anim1.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
                result_pager.visibility = View.VISIBLE
            }

        })
        result_pager.startAnimation(anim1)

        val anim2 = TranslateAnimation(screenSize.x.toFloat(),
                indicator_container.translationX,
                indicator_container.translationY,
                indicator_container.translationY)
        anim2.duration = 300
        anim2.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
                indicator_container.visibility = View.VISIBLE
            }

        })
        indicator_container.startAnimation(anim2)
    }

    /**
     * The name decides scoring and correctness, and imageUrl feeds the result thumbnails.
     * matchGameItem is set only on face tags.
     */
    private class TagObject(var name: String?, var imageUrl: String?, var matchGameItem: MatchGameBlockItem?) : Serializable

    /**
     * Always has three pages, one per slot. Page i reads resultList[i] and takes the full image
     * and name from the face's item. RESULT_EXTRA is the correct text when the face and body names
     * match, and the incorrect text otherwise.
     */
    private inner class ResultPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {

            val fragment = MatchGameResultFragment()
            val bundle = Bundle()

            if (position == 0) {
                val faceObject = resultList.get(0).faceView.tag as TagObject
                val bodyObject = resultList.get(0).bodyView.tag as TagObject
                bundle.putString(IMAGE_URL_EXTRA, faceObject.matchGameItem?.images?.full)
                bundle.putString(NAME_EXTRA, faceObject.matchGameItem?.name)
                if (faceObject.name == bodyObject.name) {
                    bundle.putString(RESULT_EXTRA, getString(R.string.match_game_correct))
                } else {
                    bundle.putString(RESULT_EXTRA, getString(R.string.match_game_incorrect))
                }
            } else if (position == 1) {
                val faceObject = resultList.get(1).faceView.tag as TagObject
                val bodyObject = resultList.get(1).bodyView.tag as TagObject
                bundle.putString(IMAGE_URL_EXTRA, faceObject.matchGameItem?.images?.full)
                bundle.putString(NAME_EXTRA, faceObject.matchGameItem?.name)
                if (faceObject.name == bodyObject.name) {
                    bundle.putString(RESULT_EXTRA, getString(R.string.match_game_correct))
                } else {
                    bundle.putString(RESULT_EXTRA, getString(R.string.match_game_incorrect))
                }
            } else {
                val faceObject = resultList.get(2).faceView.tag as TagObject
                val bodyObject = resultList.get(2).bodyView.tag as TagObject
                bundle.putString(IMAGE_URL_EXTRA, faceObject.matchGameItem?.images?.full)
                bundle.putString(NAME_EXTRA, faceObject.matchGameItem?.name)
                if (faceObject.name == bodyObject.name) {
                    bundle.putString(RESULT_EXTRA, getString(R.string.match_game_correct))
                } else {
                    bundle.putString(RESULT_EXTRA, getString(R.string.match_game_incorrect))
                }
            }
            // FragmentStatePagerAdapter calls getItem whenever a page needs a fragment, so each
            // fragment gets its arguments when it is built.
            fragment.arguments = bundle
            return fragment
        }

        override fun getCount(): Int {
            return 3
        }
    }
}
