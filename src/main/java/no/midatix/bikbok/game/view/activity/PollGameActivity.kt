/*
 * Runs a four-choice poll game: four product tiles are bound from the passed block, and tapping
 * one grows it with a spring while the other three hide. A further tap on the container shrinks it
 * back, and the buy button submits the chosen item's variant through the inherited presenter and
 * registerGameActivity. When onGameActivityRegistered fires, the items are reordered to start from
 * the chosen one, the grid and title slide away, and a points view is followed by a four-page
 * result pager. indexSelected and isChoseMode are shared by the tile, container and buy handlers,
 * and likes made on result pages are sent to the backend and returned in likeProducts when the
 * screen closes.
 */
package no.midatix.bikbok.game.view.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.support.percent.PercentRelativeLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem
import com.squareup.picasso.Picasso

import no.midatix.bikbok.R
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.feed.model.block.game.FeedBlockGame
import no.midatix.bikbok.feed.model.block.game.PollGameBlock
import no.midatix.bikbok.feed.model.block.game.PollGameBlockItem
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.game.view.BaseGameActivity
import no.midatix.bikbok.game.view.custom.GameResultView
import no.midatix.bikbok.game.view.custom.PollGameItemView
import no.midatix.bikbok.game.view.fragment.OnProductResultListener
import no.midatix.bikbok.game.view.fragment.ProductGameResultFragment
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class PollGameActivity : BaseGameActivity(), OnProductResultListener {
    /**
     * Becomes true only when a zoom-in spring settles and false again on the first container tap.
     * Container taps shrink a tile only while it is true, and tile taps start a zoom-in only while
     * it is false.
     */
    private var isChoseMode: Boolean = false
    /**
     * Index 0-3 of the tile last tapped, in the same order loadGame binds items. finishTheGame
     * reads it to pick the voted item, and onGameActivityRegistered advances it while building
     * resultArray.
     */
    private var indexSelected: Int = 0
    /**
     * Read from the intent extras in onCreate, before anything else touches it. loadGame indexes
     * items 0 to 3, so the block must hold at least four items.
     */
    private lateinit var pollGameObject: PollGameBlock
    /**
     * Result order with the chosen item first. ResultPagerAdapter reads it by page position, so it
     * must hold four entries before showResults attaches the adapter.
     */
    private var resultArray: List<PollGameBlockItem> = ArrayList()
    /**
     * Product ids liked on result pages, minus any later disliked, handed back to the caller in
     * onBackPressed.
     */
    private val likeProducts: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_game)
        // Missing extras or a block of another type throws here, before any view is set up.
        pollGameObject = intent.extras.getSerializable(FeedBlockGame.SERIALIZABLE) as PollGameBlock
        val backImageView = findViewById<ImageView>(R.id.backImageView)
        ImageUtil.setColorOverlay(backImageView, pollGameObject.globalColor)

        // The gray-shade image is sized to the screen width and loaded into the same backImageView
        // that just got the color overlay.
        val feedImage = ImageUtil.getImageInGrayShade(pollGameObject.feedImage, screenSize.x)
        Picasso.with(this).load(feedImage).into(findViewById<ImageView>(R.id.backImageView))
        findViewById<TextView>(R.id.gameTitleView).text = pollGameObject.gameTitle
        findViewById<ImageView>(R.id.cancelButton).setOnClickListener { onBackPressed() }


        // Load game
        loadGame()

        // Buttons for game
        findViewById<RelativeLayout>(R.id.buyButton).setOnClickListener {
            // Disabling the button keeps a second tap from submitting the vote again while
            // registration is under way.
            findViewById<RelativeLayout>(R.id.buyButton).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.buyButton).isEnabled = false
            finishTheGame()
        }
        findViewById<PercentRelativeLayout>(R.id.itemContainerView).setOnClickListener {
            // Only acts while a tile is zoomed. It hides the buy button, clears the mode, then
            // shrinks the selected tile about the same corner it grew from. For example, index 3
            // uses width,height and index 0 uses 0,0. The other three tiles come back when that
            // spring settles.
            if (isChoseMode) {
                findViewById<RelativeLayout>(R.id.buyButton).visibility = View.GONE
                isChoseMode = false
                if (indexSelected == 3) {
                    animateZoomOutView(findViewById<PollGameItemView>(R.id.bikiniFourContainerView), findViewById<PollGameItemView>(R.id.bikiniFourContainerView).width, findViewById<PollGameItemView>(R.id.bikiniFourContainerView).height, listOf(findViewById<PollGameItemView>(R.id.bikiniOneContainerView), findViewById<PollGameItemView>(R.id.bikiniTwoContainerView), findViewById<PollGameItemView>(R.id.bikiniThreeContainerView)))
                } else if (indexSelected == 2) {
                    animateZoomOutView(findViewById<PollGameItemView>(R.id.bikiniThreeContainerView), 0, findViewById<PollGameItemView>(R.id.bikiniThreeContainerView).height, listOf(findViewById<PollGameItemView>(R.id.bikiniOneContainerView), findViewById<PollGameItemView>(R.id.bikiniTwoContainerView), findViewById<PollGameItemView>(R.id.bikiniFourContainerView)))
                } else if (indexSelected == 1) {
                    animateZoomOutView(findViewById<PollGameItemView>(R.id.bikiniTwoContainerView), findViewById<PollGameItemView>(R.id.bikiniTwoContainerView).width, 0, listOf(findViewById<PollGameItemView>(R.id.bikiniOneContainerView), findViewById<PollGameItemView>(R.id.bikiniFourContainerView), findViewById<PollGameItemView>(R.id.bikiniThreeContainerView)))
                } else if (indexSelected == 0) {
                    animateZoomOutView(findViewById<PollGameItemView>(R.id.bikiniOneContainerView), 0, 0, listOf(findViewById<PollGameItemView>(R.id.bikiniFourContainerView), findViewById<PollGameItemView>(R.id.bikiniTwoContainerView), findViewById<PollGameItemView>(R.id.bikiniThreeContainerView)))
                }
            }
        }
        // Each tile passes its own index and pivot: tile one 0,0; tile two width,0; tile three
        // 0,height; tile four width,height. The tile then scales about that corner, and the
        // container handler reuses the same corner to shrink it back.
        findViewById<PollGameItemView>(R.id.bikiniOneContainerView).setOnClickListener {
            animateZoomInView(findViewById<PollGameItemView>(R.id.bikiniOneContainerView), 0, 0, 0, listOf(findViewById<PollGameItemView>(R.id.bikiniTwoContainerView), findViewById<PollGameItemView>(R.id.bikiniThreeContainerView), findViewById<PollGameItemView>(R.id.bikiniFourContainerView)))
        }
        findViewById<PollGameItemView>(R.id.bikiniTwoContainerView).setOnClickListener {
            animateZoomInView(findViewById<PollGameItemView>(R.id.bikiniTwoContainerView), 1, findViewById<PollGameItemView>(R.id.bikiniTwoContainerView).width, 0, listOf(findViewById<PollGameItemView>(R.id.bikiniOneContainerView), findViewById<PollGameItemView>(R.id.bikiniThreeContainerView), findViewById<PollGameItemView>(R.id.bikiniFourContainerView)))
        }
        findViewById<PollGameItemView>(R.id.bikiniThreeContainerView).setOnClickListener {
            animateZoomInView(findViewById<PollGameItemView>(R.id.bikiniThreeContainerView), 2, 0, findViewById<PollGameItemView>(R.id.bikiniThreeContainerView).height, listOf(findViewById<PollGameItemView>(R.id.bikiniOneContainerView), findViewById<PollGameItemView>(R.id.bikiniTwoContainerView), findViewById<PollGameItemView>(R.id.bikiniFourContainerView)))
        }
        findViewById<PollGameItemView>(R.id.bikiniFourContainerView).setOnClickListener {
            animateZoomInView(findViewById<PollGameItemView>(R.id.bikiniFourContainerView), 3, findViewById<PollGameItemView>(R.id.bikiniFourContainerView).width, findViewById<PollGameItemView>(R.id.bikiniFourContainerView).height, listOf(findViewById<PollGameItemView>(R.id.bikiniOneContainerView), findViewById<PollGameItemView>(R.id.bikiniTwoContainerView), findViewById<PollGameItemView>(R.id.bikiniThreeContainerView)))
        }
        // Only page selection matters here; it keeps the four indicator dots in step with the
        // pager.
        findViewById<ViewPager>(R.id.resultPagerView).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                selectedProperPage(position)
            }

        })
    }

    /**
     * Copies the four items into resultArray starting at the chosen index and wrapping around. If
     * indexSelected is 2, the order is items 2,3,0,1. After the three steps indexSelected is 1,
     * not the chosen tile any more.
     */
    override fun onGameActivityRegistered(pointsAwarded: Int) {
        val tempPollResult = ArrayList<PollGameBlockItem>()
        tempPollResult.add(pollGameObject.items[indexSelected])
        indexSelected = (indexSelected + 1) % 4
        tempPollResult.add(pollGameObject.items[indexSelected])
        indexSelected = (indexSelected + 1) % 4
        tempPollResult.add(pollGameObject.items[indexSelected])
        indexSelected = (indexSelected + 1) % 4
        tempPollResult.add(pollGameObject.items[indexSelected])
        resultArray = tempPollResult

        // The display height is the slide target, so the grid moves from its current translationY
        // fully below the screen.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val toY = size.y
        findViewById<PercentRelativeLayout>(R.id.itemContainerView).postDelayed({
            val animation = TranslateAnimation(0f, 0f, findViewById<PercentRelativeLayout>(R.id.itemContainerView).translationY, toY.toFloat())
            animation.duration = 400
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    // A TranslateAnimation only moves the drawing, so the container is made
                    // invisible at the end to keep it from reappearing at its old place.
                    findViewById<PercentRelativeLayout>(R.id.itemContainerView).visibility = View.INVISIBLE
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
            findViewById<PercentRelativeLayout>(R.id.itemContainerView).startAnimation(animation)
        }, 0L)
        // The title starts 200 ms after the grid and slides for 250 ms. Only when it ends is the
        // title text swapped and the result screen built, about 450 ms after registration.
        findViewById<RelativeLayout>(R.id.titleContainerView).postDelayed({
            val titleAnimation = TranslateAnimation(0f, 0f, findViewById<RelativeLayout>(R.id.titleContainerView).translationY, screenSize.y.toFloat())
            titleAnimation.duration = 250
            titleAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    findViewById<TextView>(R.id.gameTitleView).setText(R.string.game_result_title)
                    showResults(pointsAwarded)

                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
            findViewById<RelativeLayout>(R.id.titleContainerView).startAnimation(titleAnimation)
        }, 200L)
    }


    /**
     * Zoom out selected image in poll game view
     */
    private fun animateZoomOutView(selectedView: PollGameItemView, pivotX: Int, pivotY: Int, deselectedViews: List<PollGameItemView>) {
        // Pivots must be set before the first spring update scales the view.
        selectedView.pivotX = pivotX.toFloat()
        selectedView.pivotY = pivotY.toFloat()
        // Create a system to run the physics loop for a set of springs.
        val springSystem = SpringSystem.create()
        // Add a spring to the system.
        val spring = springSystem.createSpring()
        // The spring runs from scale 2 back to 1, the reverse of animateZoomInView, using the
        // shared TENSION and FRICTION. A new spring system is created for each call.
        spring.currentValue = 2.0 // initial value
        spring.springConfig = SpringConfig(TENSION.toDouble(), FRICTION.toDouble())
        // add listener to the spring so that we can use the value
        spring.addListener(object : SimpleSpringListener() {
            override fun onSpringUpdate(spring: Spring) {
                val scale = spring.currentValue.toFloat()
                selectedView.setScaleX(scale, false)
                selectedView.setScaleY(scale, false)
            }

            // The hidden tiles are restored and the tile made clickable again only when the spring
            // comes to rest, not during the shrink.
            override fun onSpringEndStateChange(spring: Spring?) {
                deselectedViews.forEach {
                    it.visibility = View.VISIBLE
                }
                selectedView.clearAnimation()
                selectedView.isClickable = true
            }
        })
        // end value
        spring.endValue = 1.0
    }

    /**
     * To animate the zoom in of the selected view in poll games.
     */
    private fun animateZoomInView(selectedView: PollGameItemView, index: Int, pivotX: Int, pivotY: Int, deselectedViews: List<PollGameItemView>) {
        // The index is recorded, the tile raised and its clicks disabled before the mode check, so
        // these run even when the spring is skipped.
        indexSelected = index
        selectedView.bringToFront()
        selectedView.isClickable = false
        if (!isChoseMode) {
            selectedView.pivotX = pivotX.toFloat()
            selectedView.pivotY = pivotY.toFloat()
            // Create a system to run the physics loop for a set of springs.
            val springSystem = SpringSystem.create()
            // Add a spring to the system.
            val spring = springSystem.createSpring()
            // Scale runs from 1 to 2 about the given pivot.
            spring.currentValue = 1.0 // initial value
            spring.springConfig = SpringConfig(TENSION.toDouble(), FRICTION.toDouble())
            // add listener to the spring so that we can use the value
            spring.addListener(object : SimpleSpringListener() {
                override fun onSpringUpdate(spring: Spring) {
                    val scale = spring.currentValue.toFloat()
                    selectedView.setScaleX(scale, true)
                    selectedView.setScaleY(scale, true)
                }

                override fun onSpringEndStateChange(spring: Spring?) {
                    // Chose mode and the buy button are turned on only once the spring settles, so
                    // container taps during the grow do nothing.
                    isChoseMode = true
                    findViewById<RelativeLayout>(R.id.buyButton).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.buyButton).bringToFront()
                }
            })
            // end value
            spring.endValue = 2.0
            // The other tiles are hidden at once when the grow starts, while zoom-out brings them
            // back only at its end.
            deselectedViews.forEach {
                it.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Enables exactly one of the four indicator views. Positions 0 to 2 light the matching one,
     * and any other value lights the fourth.
     */
    private fun selectedProperPage(position: Int) {
        if (position == 0) {
            findViewById<ImageView>(R.id.firstPageIndicatorView).isEnabled = true
            findViewById<ImageView>(R.id.secondPageIndicatorView).isEnabled = false
            findViewById<ImageView>(R.id.thirdPageIndicatorView).isEnabled = false
            findViewById<ImageView>(R.id.fourthPageIndicatorView).isEnabled = false
        } else if (position == 1) {
            findViewById<ImageView>(R.id.firstPageIndicatorView).isEnabled = false
            findViewById<ImageView>(R.id.secondPageIndicatorView).isEnabled = true
            findViewById<ImageView>(R.id.thirdPageIndicatorView).isEnabled = false
            findViewById<ImageView>(R.id.fourthPageIndicatorView).isEnabled = false
        } else if (position == 2) {
            findViewById<ImageView>(R.id.firstPageIndicatorView).isEnabled = false
            findViewById<ImageView>(R.id.secondPageIndicatorView).isEnabled = false
            findViewById<ImageView>(R.id.thirdPageIndicatorView).isEnabled = true
            findViewById<ImageView>(R.id.fourthPageIndicatorView).isEnabled = false
        } else {
            findViewById<ImageView>(R.id.firstPageIndicatorView).isEnabled = false
            findViewById<ImageView>(R.id.secondPageIndicatorView).isEnabled = false
            findViewById<ImageView>(R.id.thirdPageIndicatorView).isEnabled = false
            findViewById<ImageView>(R.id.fourthPageIndicatorView).isEnabled = true
        }
    }

    /**
     * Tile one to four get items 0 to 3, so tile order and item index match, which the click
     * handlers and indexSelected rely on.
     */
    private fun loadGame() {
        val requestedWidth = ImageUtil.IMAGE_WIDTH
        findViewById<PollGameItemView>(R.id.bikiniOneContainerView).bindImage(pollGameObject.items[0], requestedWidth)
        findViewById<PollGameItemView>(R.id.bikiniTwoContainerView).bindImage(pollGameObject.items[1], requestedWidth)
        findViewById<PollGameItemView>(R.id.bikiniThreeContainerView).bindImage(pollGameObject.items[2], requestedWidth)
        findViewById<PollGameItemView>(R.id.bikiniFourContainerView).bindImage(pollGameObject.items[3], requestedWidth)
    }

    private fun finishTheGame() {
        // The selected item's variant and the block id are forced non-null, so a null either way
        // throws before anything is sent.
        val payload = presenter.getPollGamePayload(pollGameObject.items[indexSelected].variant!!.id, pollGameObject.id!!)
        registerGameActivity(payload)
    }

    /**
     * Reports RESULT_OK with the liked ids every time, including from the cancel button, and
     * finishes without calling the superclass.
     */
    override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putStringArrayListExtra(FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS, likeProducts)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * To show result screen with the animated image and call for list of animation to show the results
     */
    internal fun showResults(pointsAwarded: Int) {
        // A new adapter is attached on each call and the pager reset to page 0, with its indicator
        // set by hand, since setting currentItem to the current page may not fire onPageSelected.
        val fragmentManager = supportFragmentManager
        val resultPagerAdapter = ResultPagerAdapter(fragmentManager)
        findViewById<ViewPager>(R.id.resultPagerView).adapter = resultPagerAdapter
        findViewById<ViewPager>(R.id.resultPagerView).currentItem = 0
        selectedProperPage(0)
        // The title slides in from the right screen edge back to its current translation over 300
        // ms.
        val beginX = screenSize.x.toFloat()
        val titleAnimation = TranslateAnimation(beginX, findViewById<RelativeLayout>(R.id.titleContainerView).translationX, findViewById<RelativeLayout>(R.id.titleContainerView).translationY, findViewById<RelativeLayout>(R.id.titleContainerView).translationY)
        titleAnimation.duration = 300
        findViewById<RelativeLayout>(R.id.titleContainerView).startAnimation(titleAnimation)
        // The displayed number comes from the block's points field. pointsAwarded only decides
        // whether the circle and description are hidden, which happens when it is 0.
        findViewById<GameResultView>(R.id.resultContainerView).bindView(pollGameObject.points.toString(),
                String.format(getString(R.string.quote_result_description), pollGameObject.points.toString()))
        animateResultPoints(findViewById<GameResultView>(R.id.resultContainerView))
        if(pointsAwarded == 0){
            findViewById<View>(R.id.circle_layout).visibility = View.GONE
            findViewById<View>(hyper.no.bikbok.R.id.result_description).visibility = View.GONE
        }
    }

    /**
     * To show the final result screen with animated image views.
     */
    override fun onPointsAnimated() {
        // Pager and indicator row both slide in from the right edge over 300 ms. Each is made
        // visible on animation start, so neither shows before its slide begins.
        val resultsAnimation = TranslateAnimation(screenSize.x.toFloat(), findViewById<ViewPager>(R.id.resultPagerView).translationX
                , findViewById<ViewPager>(R.id.resultPagerView).translationY, findViewById<ViewPager>(R.id.resultPagerView).translationY)
        resultsAnimation.duration = 300
        resultsAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
                findViewById<ViewPager>(R.id.resultPagerView).visibility = View.VISIBLE
            }
        })
        findViewById<ViewPager>(R.id.resultPagerView).startAnimation(resultsAnimation)
        val resultsAnimation2 = TranslateAnimation(screenSize.x.toFloat(), findViewById<LinearLayout>(R.id.indicatorContainerView).translationX
                , findViewById<LinearLayout>(R.id.indicatorContainerView).translationY, findViewById<LinearLayout>(R.id.indicatorContainerView).translationY)
        resultsAnimation2.duration = 300
        resultsAnimation2.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
                findViewById<LinearLayout>(R.id.indicatorContainerView).visibility = View.VISIBLE
            }
        })
        findViewById<LinearLayout>(R.id.indicatorContainerView).startAnimation(resultsAnimation2)
    }

    /**
     * Result page adapter to show the result animatable views
     */
    private inner class ResultPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        /**
         * Page position indexes resultArray directly, so page 0 is the chosen item. The
         * destructuring takes the second and third components as percent and variant.
         */
        override fun getItem(position: Int): Fragment {
            val productGameResultFragment = ProductGameResultFragment()
            val bundle = Bundle()
            val (_, percent, variant) = resultArray[position]
            var resultTitle =""
            // On pages other than the first, the title stays empty and the description uses the
            // generic info text. A null percent becomes the text "null" through the string
            // concatenation.
            var resultDescription = String.format(getString(R.string.poll_result_info), "" + percent)
            if(position == 0){
                val headerArray = this@PollGameActivity.resources.getStringArray(R.array.poll_result_header_array)
                val infoArray = this@PollGameActivity.resources.getStringArray(R.array.poll_result_info_Array)
                // percent must be non-null for the first page, otherwise this throws. The percent
                // 0-100 is spread over the array, so 100 picks the last entry.
                resultTitle = headerArray[percent!! * (headerArray.size - 1) / 100]
                // The description uses the same scaled index as the title. For example, with five
                // entries and percent 60, 60 * 4 / 100 gives entry 2, and the entry is then
                // formatted with the percent.
                resultDescription = String.format(infoArray[percent * (infoArray.size - 1) / 100],"" + percent)
            }
            // A null variant, or null images, puts null values in the bundle rather than failing.
            bundle.putString(ProductGameResultFragment.PRODUCT_ID_EXTRA, variant?.id)
            bundle.putString(ProductGameResultFragment.PRODUCT_URL_EXTRA, variant?.url)
            bundle.putString(ProductGameResultFragment.PRODUCT_NAME_EXTRA, variant?.name)
            bundle.putString(ProductGameResultFragment.PRODUCT_PRICE_EXTRA, variant?.price)
            bundle.putString(ProductGameResultFragment.IMAGE_URL_EXTRA, variant?.images?.main)
            bundle.putString(ProductGameResultFragment.RESULT_TITLE_EXTRA, resultTitle)
            bundle.putString(ProductGameResultFragment.RESULT_DESCRIPTION_EXTRA, resultDescription)

            productGameResultFragment.arguments = bundle
            return productGameResultFragment
        }

        /**
         * Fixed at four pages, matching the four entries onGameActivityRegistered always builds.
         */
        override fun getCount(): Int {
            return 4
        }
    }

    /**
     * Sends a like request for the product and records the id. When applicationContext is null,
     * neither happens.
     */
    override fun onProductLike(productId: String) {
        applicationContext?.let {
            CallExecution<JsonApiContainer>(it).call(Backend(it).api.createLike(productId)).execute()
            likeProducts.add(productId)
        }
    }

    /**
     * Sends the unlike request and removes one matching id. An id not in the list leaves it
     * unchanged.
     */
    override fun onProductDislike(productId: String) {
        applicationContext?.let {
            CallExecution<JsonApiContainer>(it).call(Backend(it).api.deleteLike(productId)).execute()
            likeProducts.remove(productId)
        }
    }

    /**
     * Spring settings shared by the zoom-in and zoom-out animations, converted to doubles for
     * SpringConfig at each use.
     */
    companion object {
        private var TENSION = 220
        private var FRICTION = 16
    }
}
