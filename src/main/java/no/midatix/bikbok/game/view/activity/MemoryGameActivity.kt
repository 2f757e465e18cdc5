/*
 * A four-pair memory card game screen that reads a MemoryGameBlock from the launching intent and
 * deals eight card views from a shuffled list holding each of four item indices twice. Flips go
 * through onGameItemClick. Two face-up cards are compared by title after a one-second delay: a
 * matched pair is hidden and added to resultOrder, and a missed pair is flipped back. After the
 * fourth match the game payload is registered. onGameActivityRegistered then slides the counter
 * and title away, and showResults builds a four-page pager from resultOrder and slides it in with
 * its page indicators.
 */
package no.midatix.bikbok.game.view.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

import com.squareup.picasso.Picasso

import java.util.Random

import kotlinx.android.synthetic.main.activity_game_memory.*

import no.midatix.bikbok.R
import no.midatix.bikbok.feed.model.block.game.FeedBlockGame
import no.midatix.bikbok.feed.model.block.game.MemoryGameBlock
import no.midatix.bikbok.feed.model.block.game.MemoryGameBlockItem
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.game.view.BaseGameActivity
import no.midatix.bikbok.game.view.custom.MemoryGameItemView
import no.midatix.bikbok.game.view.custom.OnMemoryGameListener
import no.midatix.bikbok.game.view.fragment.MemoryGameResultFragment

import org.jetbrains.anko.find

class MemoryGameActivity: BaseGameActivity(), OnMemoryGameListener {

    /**
     * Set in onCreate from the intent extras; loadGame reads items 0 to 3, so the block needs at
     * least four items.
     */
    private lateinit var memoryGameBlock: MemoryGameBlock

    /**
     * True from a move's second flip until its delayed compare finishes, so clicks in that window
     * are ignored.
     */
    private var isItemMatching = false
    /**
     * Card picked first in the current move; null in both fields means the next click opens a new
     * move.
     */
    private var firstGameItem: MemoryGameBlockItem? = null
    private var firstGameItemView: MemoryGameItemView?= null
    /**
     * Count of matched pairs; reaching 4 ends the game.
     */
    private var gameCompletionCounter = 0
    /**
     * Incremented once per pair of flips, whether matched or missed, so flawless play ends at 4.
     */
    private var gameMoveCounter = 0
    private var resultPagerAdapter: PagerAdapter? = null
    /**
     * Matched items in the order they were found; ResultPagerAdapter reads indices 0 to 3, so it
     * must hold four entries before the results pager is shown.
     */
    private val resultOrder: MutableList<MemoryGameBlockItem> = emptyList<MemoryGameBlockItem>().toMutableList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_memory)
        // The cast throws if the extra is missing or is another block type.
        memoryGameBlock = intent.extras.getSerializable(FeedBlockGame.SERIALIZABLE) as MemoryGameBlock
        ImageUtil.setColorOverlay(backImageView, memoryGameBlock.globalColor)
        val customImageUrl = ImageUtil.getImageInGrayShade(memoryGameBlock.feedImage, ImageUtil.IMAGE_WIDTH)
        Picasso.with(this).load(customImageUrl).into(backImageView)
        gameTitleView.text = memoryGameBlock.gameTitle
        find<View>(hyper.no.bikbok.R.id.cancelButton).setOnClickListener {
            finish()
        }
        moveCounterView.text = "" + gameMoveCounter
        loadGame()
        resultPagerView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) { }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) { }

            // Enables exactly one of the four indicators for the selected page; any position of 3
            // or above lights the fourth.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    firstPageIndicatorView.isEnabled = true
                    secondPageIndicatorView.isEnabled = false
                    thirdPageIndicatorView.isEnabled = false
                    forthPageIndicatorView.isEnabled = false
                } else if (position == 1) {
                    firstPageIndicatorView.isEnabled = false
                    secondPageIndicatorView.isEnabled = true
                    thirdPageIndicatorView.isEnabled = false
                    forthPageIndicatorView.isEnabled = false
                } else if (position == 2) {
                    firstPageIndicatorView.isEnabled = false
                    secondPageIndicatorView.isEnabled = false
                    thirdPageIndicatorView.isEnabled = true
                    forthPageIndicatorView.isEnabled = false
                } else {
                    firstPageIndicatorView.isEnabled = false
                    secondPageIndicatorView.isEnabled = false
                    thirdPageIndicatorView.isEnabled = false
                    forthPageIndicatorView.isEnabled = true
                }
            }
        })

    }

    /**
     * Staggered exit: after 300 ms the counter slides down by the screen height over 350 ms. After
     * 500 ms the title does the same over 250 ms, so results appear about 750 ms after this call,
     * once the title's animation ends.
     */
    override fun onGameActivityRegistered(pointsAwarded: Int) {
        // show results
        gameCounterView.postDelayed({
            val counterTransition = TranslateAnimation(0f, 0f, gameCounterView.translationY, screenSize.y.toFloat())
            counterTransition.duration = 350
            counterTransition.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) { }

                override fun onAnimationEnd(p0: Animation?) {
                    // A TranslateAnimation reverts at its end unless fillAfter is set, so the view
                    // is hidden here to keep it from reappearing in place.
                    gameCounterView.visibility = View.INVISIBLE
                }

                override fun onAnimationStart(p0: Animation?) { }
            })
            gameCounterView.startAnimation(counterTransition)
        }, 300)
        titleContainerView.postDelayed({
            val titleTransition = TranslateAnimation(0f, 0f, titleContainerView.translationY, screenSize.y.toFloat())
            titleTransition.duration = 250
            titleTransition.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) {
                }

                override fun onAnimationEnd(p0: Animation?) {
                    // The result title is swapped in while the title is off screen, just before
                    // showResults slides it back.
                    gameTitleView.setText(R.string.game_result_title)
                    showResults(pointsAwarded)
                }

                override fun onAnimationStart(p0: Animation?) {
                }
            })
            titleContainerView.startAnimation(titleTransition)
        }, 500)
    }

    private fun loadGame() {
        // shuffle
        val gameList = mutableListOf<Int>(0, 0, 1, 1, 2, 2, 3, 3)
        val seed = System.nanoTime()
        gameList.shuffle(Random(seed))
        // Each card gets a quarter of the standard image width.
        firstImageView.bindImage(this, memoryGameBlock.items[gameList[0]], ImageUtil.IMAGE_WIDTH / 4)
        secondImageView.bindImage(this, memoryGameBlock.items[gameList[1]], ImageUtil.IMAGE_WIDTH / 4)
        thirdImageView.bindImage(this, memoryGameBlock.items[gameList[2]], ImageUtil.IMAGE_WIDTH / 4)
        fourthImageView.bindImage(this, memoryGameBlock.items[gameList[3]], ImageUtil.IMAGE_WIDTH / 4)
        fifthImageView.bindImage(this, memoryGameBlock.items[gameList[4]], ImageUtil.IMAGE_WIDTH / 4)
        sixthImageView.bindImage(this, memoryGameBlock.items[gameList[5]], ImageUtil.IMAGE_WIDTH / 4)
        seventhImageView.bindImage(this, memoryGameBlock.items[gameList[6]], ImageUtil.IMAGE_WIDTH / 4)
        eighthImageView.bindImage(this, memoryGameBlock.items[gameList[7]], ImageUtil.IMAGE_WIDTH / 4)
    }

    /**
     * Clears the current move after a match or a miss and shows the updated move count.
     */
    private fun enableNextMove() {
        isItemMatching = false
        firstGameItemView = null
        firstGameItem = null
        gameMoveCounter ++
        moveCounterView.text = "" + gameMoveCounter
    }

    private fun finishTheGame() {
        // initialize game task
        val gamePayload = presenter.getGamePayload("memory-games", memoryGameBlock.id)
        registerGameActivity(gamePayload)
    }

    /**
     * Resets the pager to its first page, matches the indicators to it, and slides the title back
     * in from the right edge over 300 ms.
     */
    fun showResults(pointsAwarded: Int) {
        val fragmentManager = supportFragmentManager
        resultPagerAdapter = ResultPagerAdapter(fragmentManager)
        resultPagerView.adapter = resultPagerAdapter
        resultPagerView.setCurrentItem(0)

        firstPageIndicatorView.isEnabled = true
        secondPageIndicatorView.isEnabled = false
        thirdPageIndicatorView.isEnabled = false
        forthPageIndicatorView.isEnabled = false

        val titleTransition = TranslateAnimation(screenSize.x.toFloat(), titleContainerView.translationX,
                titleContainerView.translationY, titleContainerView.translationY)
        titleTransition.duration = 300
        titleContainerView.startAnimation(titleTransition)

        if (pointsAwarded > 0 ) {
            // Shows the block's configured points rather than pointsAwarded, with the move count
            // inserted into the description.
            resultContainerView.bindView(memoryGameBlock.points.toString(), String.format(getString(R.string.memory_result_description), "" + gameMoveCounter))
            animateResultPoints(resultContainerView)
        } else {
            // Without awarded points there is no points animation, so the pager is brought in at
            // once.
            onPointsAnimated()
        }
        // Only exactly zero hides the points circle and description; a negative value leaves them
        // shown.
        if (pointsAwarded == 0) {
            // Points are zero
            find<View>(R.id.circle_layout).visibility = View.GONE
            find<View>(hyper.no.bikbok.R.id.result_description).visibility = View.GONE
        }
    }

    /**
     * Slides the results pager and the indicator row in from the right edge over 300 ms, making
     * each visible as its animation starts.
     */
    override fun onPointsAnimated() {
        val resultPagerTransition = TranslateAnimation(screenSize.x.toFloat(), resultPagerView.translationX,
                resultPagerView.translationY, resultPagerView.translationY)
        resultPagerTransition.duration = 300
        resultPagerTransition.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) { }

            override fun onAnimationEnd(p0: Animation?) { }

            override fun onAnimationStart(p0: Animation?) {
                resultPagerView.visibility = View.VISIBLE
            }
        })
        resultPagerView.startAnimation(resultPagerTransition)

        val indicatorTransition = TranslateAnimation(screenSize.x.toFloat(), indicatorContainerView.translationX,
                indicatorContainerView.translationY, indicatorContainerView.translationY)
        indicatorTransition.duration = 300
        indicatorTransition.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) { }

            override fun onAnimationEnd(p0: Animation?) { }

            override fun onAnimationStart(p0: Animation?) {
                indicatorContainerView.visibility = View.VISIBLE
            }
        })
        indicatorContainerView.startAnimation(indicatorTransition)
    }

    /**
     * With no first card stored, a click stores it. With one stored, the click locks input and
     * resolves the pair one second later. Either way the clicked card is flipped face up first.
     */
    override fun onGameItemClick(view: MemoryGameItemView, item: MemoryGameBlockItem) {
        if (isItemMatching) {
            // match in progress, avoid any click
        } else {
            view.flipToImage()
            if (firstGameItemView != null) {
                // first item found, now checking if matching
                isItemMatching = true
                // Cards match by item title, not by object identity.
                if (firstGameItem?.title == item.title) {
                    // The one-second delay lets the player see both images before the pair
                    // disappears.
                    view.postDelayed({
                        // Only the second item of the pair is recorded; both share the same title.
                        resultOrder.add(item)
                        firstGameItemView?.visibility = View.INVISIBLE
                        view.visibility = View.INVISIBLE
                        enableNextMove()
                        gameCompletionCounter++
                        if (gameCompletionCounter == 4) {
                            // game completed
                            finishTheGame()
                        }
                    }, 1000)
                } else {
                    // On a miss both cards are turned back after the same one-second delay, and
                    // the move still counts.
                    view.postDelayed({
                        firstGameItemView?.flipToCover()
                        view.flipToCover()
                        enableNextMove()
                    }, 1000)
                }
            } else {
                // first item is being found
                firstGameItemView = view
                firstGameItem = item
            }
        }
    }

    /**
     * Always exposes four pages, one per matched pair, in the order the pairs were found.
     */
    private inner class ResultPagerAdapter (fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return 4
        }

        override fun getItem(position: Int): Fragment {
            val memoryFragment = MemoryGameResultFragment()
            val extras = Bundle()
            // Destructuring takes the item's second and third components as the image URL and the
            // title.
            val (_, itemImageUrl, itemTitle) = resultOrder[position]
            var matchLabel = getString(R.string.memory_match)
            // Prefixes the match label with an ordinal; position 3 or above uses the "last"
            // string.
            if (position == 0) {
                matchLabel = "" + getString(R.string.memory_first) + " " + matchLabel
            } else if (position == 1) {
                matchLabel = getString(R.string.memory_second) + " " + matchLabel
            } else if (position == 2) {
                matchLabel = getString(R.string.memory_third) + " " + matchLabel
            } else {
                matchLabel = getString(R.string.memory_last) + " " + matchLabel
            }
            // The image, the ordinal label and the item title are passed to the fragment as
            // arguments.
            extras.putString(MemoryGameResultFragment.IMAGE_URL_EXTRA, itemImageUrl)
            extras.putString(MemoryGameResultFragment.RESULT_TITLE_EXTRA, matchLabel)
            extras.putString(MemoryGameResultFragment.RESULT_DESCRIPTION_EXTRA, itemTitle)
            memoryFragment.arguments = extras
            return memoryFragment
        }

    }
}
