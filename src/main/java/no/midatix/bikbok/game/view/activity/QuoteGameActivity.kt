/*
 * Runs a three-choice quote game in which the player picks which of three faces said the shown
 * quote, over a tinted grayscale background. A tap disables all faces and stores the picked item
 * first, then the other two in wrap-around order. It then slides the people and the quote off
 * screen and registers the play through the base activity. When onGameActivityRegistered gets the
 * awarded points, the title slides away, the result container is filled and animated, and in
 * onPointsAnimated a three-page result pager and its indicators slide in.
 */
package no.midatix.bikbok.game.view.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView

import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_quote_game.*

import no.midatix.bikbok.R
import no.midatix.bikbok.feed.model.block.game.FeedBlockGame
import no.midatix.bikbok.feed.model.block.game.QuoteGameBlock
import no.midatix.bikbok.feed.model.block.game.QuoteGameBlockItem
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.game.view.BaseGameActivity
import no.midatix.bikbok.game.view.fragment.MemoryGameResultFragment

class QuoteGameActivity : BaseGameActivity() {

    /**
     * Set in onCreate from the intent extras and read by every later method, so none of them may
     * run before onCreate.
     */
    private lateinit var quoteGameBlock: QuoteGameBlock
    /**
     * Stays empty until finishTheGame picks the right-answer or wrong-answer title; showResults
     * reads it afterwards.
     */
    private var resultContainerTitle = ""
    /**
     * Filled once in finishTheGame with three entries; ResultPagerAdapter reads it by page
     * position 0 to 2.
     */
    private val resultArray = mutableListOf<QuoteGameBlockItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quote_game)
        // The !! and the cast throw if the activity starts without extras or with a different
        // block type.
        quoteGameBlock = intent.extras!!.getSerializable(FeedBlockGame.SERIALIZABLE) as QuoteGameBlock

        ImageUtil.setColorOverlay(back_image, quoteGameBlock.globalColor)

        val backImageUrl = ImageUtil.getImageInGrayShade(quoteGameBlock.feedImage, ImageUtil.IMAGE_WIDTH)

        // Without a gray-shade URL, back_image shows only the color overlay set above.
        if (backImageUrl != null) {
            Picasso.with(this)
                    .load(backImageUrl)
                    .into(back_image)
        }

        title_game.text = quoteGameBlock.gameTitle

        cancel_btn.setOnClickListener {
            finish()
        }

        //Set Quote
        quote_view.text = "\"" + quoteGameBlock.quote + "\""

        // The index links each face view to the item at the same position in items, both for its
        // click and for its image.
        setFaceImageClickListener(face_one, 0)
        setFaceImageClickListener(face_two, 1)
        setFaceImageClickListener(face_three, 2)

        loadFaceImage(face_one, 0)
        loadFaceImage(face_two, 1)
        loadFaceImage(face_three, 2)

        result_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                selectedProperPage(position)
            }
        })
    }

    override fun onGameActivityRegistered(pointsAwarded: Int) {
        // Waits 500 ms, then moves the title from its current translationY down to the screen
        // height in 250 ms. The title text changes and showResults runs only when that animation
        // ends, so results appear after the title has left.
        title_container.postDelayed({
            //Set Animation to finish
            val animation = TranslateAnimation(0f, 0f, title_container.translationY, screenSize.y.toFloat())

            animation.duration = 250

            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    title_game.setText(R.string.game_result_title)
                    showResults(pointsAwarded)
                }
            })

            title_container.startAnimation(animation)
        }, 500)
    }

    private fun setFaceImageClickListener(view: View, index: Int) {
        view.setOnClickListener {
            // Disables all faces, so no face can trigger finishTheGame a second time.
            listOf(face_one, face_two, face_three).forEach { it.isEnabled = false }
            finishTheGame(index)
        }
    }

    private fun loadFaceImage(imageView: ImageView, index: Int) {
        // Three faces share one row, so each asks for a third of IMAGE_WIDTH; in Picasso, a resize
        // height of 0 keeps the aspect ratio.
        val width = ImageUtil.IMAGE_WIDTH / 3
        // The safe calls turn a missing items list or missing images into a null face argument.
        // Picasso loads only a non-null returned URL. get(index) still throws if items holds fewer
        // entries than index needs.
        val faceUrl = ImageUtil.getDisplayableImageUrl(quoteGameBlock.items?.get(index)?.images?.face, width)

        if (faceUrl != null) {
            Picasso.with(this)
                    .load(faceUrl)
                    .resize(ImageUtil.IMAGE_WIDTH / 3, 0)
                    .into(imageView)
        }
    }

    private fun selectedProperPage(page: Int) {
        // Exactly one indicator is enabled at a time; any page other than 0 or 1 enables the
        // third.
        if (page == 0) {
            first_page_indicator.isEnabled = true
            second_page_indicator.isEnabled = false
            third_page_indicator.isEnabled = false
        } else if (page == 1) {
            first_page_indicator.isEnabled = false
            second_page_indicator.isEnabled = true
            third_page_indicator.isEnabled = false
        } else {
            first_page_indicator.isEnabled = false
            second_page_indicator.isEnabled = false
            third_page_indicator.isEnabled = true
        }
    }

    /***
     * HardCoded for 3 items
     */
    private fun finishTheGame(indexPicked: Int) {
        // correct is nullable, so only a true value selects the right-answer title; false or null
        // select the wrong-answer one.
        val isCorrectPicked = quoteGameBlock.items?.get(indexPicked)?.correct
        resultContainerTitle = if (isCorrectPicked == true) getString(R.string.quote_result_title)
        else getString(R.string.quote_wrong_result_title)

        resultArray.add(quoteGameBlock.items!![indexPicked])
        // Modulo 3 wraps around, so the picked item always comes first: picking 2 gives the order
        // 2, 0, 1, and picking 0 gives 0, 1, 2.
        var index = (indexPicked + 1) % 3
        resultArray.add(quoteGameBlock.items!![index])
        index = (index + 1) % 3
        resultArray.add(quoteGameBlock.items!![index])

        // Staggered delays make the people leave one after another, and the quote container
        // follows last.
        setFinishAnimation(person_one, 400, 0)
        setFinishAnimation(person_two, 400, 100)
        setFinishAnimation(person_three, 400, 100)
        setFinishAnimation(person_three, 400, 100)
        setFinishAnimation(quote_container, 350, 300)

        // The payload pairs the quote-games type key with this block's id before it is registered.
        val payload = presenter.getGamePayload("quote-games", quoteGameBlock.id)
        registerGameActivity(payload)
    }

    private fun setFinishAnimation(view: View, duration: Long, delay: Long) {
        view.postDelayed({
            //Set Animation to finish
            val animation = TranslateAnimation(0f, 0f, view.translationY, screenSize.y.toFloat())

            animation.duration = duration

            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    view.visibility = View.INVISIBLE
                }
            })

            view.startAnimation(animation)
        }, delay)
    }

    internal fun showResults(pointsAwarded: Int) {
        //viewPager with 3 pages

        result_pager.adapter = ResultPagerAdapter(supportFragmentManager)
        result_pager.currentItem = 0
        selectedProperPage(0)

        //Move Title to the left
        val animation = TranslateAnimation(screenSize.x.toFloat(), title_container.translationX, title_container.translationY, title_container.translationY)
        animation.duration = 300
        title_container.startAnimation(animation)

        // The points value is inserted into the description resource as a string, and the title
        // chosen in finishTheGame is shown above it.
        result_container.bindView(quoteGameBlock.points.toString(),
                 String.format(getString(R.string.quote_result_description), quoteGameBlock.points.toString()) ,
            resultContainerTitle)


        animateResultPoints(result_container)

        // When no points were awarded, the circle and description views are removed from the
        // layout.
        if(pointsAwarded==0){
            (findViewById(R.id.circle_layout) as View).visibility = View.GONE
            (findViewById(hyper.no.bikbok.R.id.result_description) as View).visibility = View.GONE
        }
    }

    override fun onPointsAnimated() {
        // The pager and the indicators both slide in from the right edge in 300 ms. Each becomes
        // VISIBLE only when its animation starts, so neither shows before it moves.
        val animation = TranslateAnimation(screenSize.x.toFloat(), result_pager.translationX, result_pager.translationY, result_pager.translationY)

        animation.duration = 300

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                result_pager.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {}
        })

        result_pager.startAnimation(animation)

        val animation2 = TranslateAnimation(screenSize.x.toFloat(), indicator_container.translationX, indicator_container.translationY, indicator_container.translationY)

        animation2.duration = 300

        animation2.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                indicator_container.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {}
        })

        indicator_container.startAnimation(animation2)

    }

    private inner class ResultPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            // Fixed at 3 to match the three entries finishTheGame adds to resultArray.
            return 3
        }

        override fun getItem(position: Int): Fragment {
            // Each page gets a new fragment whose data comes only from its arguments bundle. The
            // !! on images throws for an item without images.
            val fragment = MemoryGameResultFragment()
            val bundle = Bundle()
            with(resultArray[position]) {
                bundle.putString(MemoryGameResultFragment.IMAGE_URL_EXTRA, images!!.full)
                bundle.putString(MemoryGameResultFragment.RESULT_TITLE_EXTRA, answerHeader)
                bundle.putString(MemoryGameResultFragment.RESULT_DESCRIPTION_EXTRA, answerBody)
            }

            fragment.arguments = bundle
            return fragment
        }
    }
}
