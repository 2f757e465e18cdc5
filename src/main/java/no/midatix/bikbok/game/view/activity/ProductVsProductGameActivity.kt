/*
 * Runs a four-product "this or that" game: the player drags a handle sideways to reveal one of two
 * product images, and a three-second countdown then locks that product in as the round's winner.
 * Round one pits items 0 and 1 and round two pits items 2 and 3. The final round pits the two
 * earlier winners against each other. The round state (current pair, winners, losers) lives in
 * index fields shared by the touch handler, the slide animations and the countdown. Once the final
 * countdown ends, the items are ranked into resultOrder and the game is registered. The footer,
 * drag area and title then slide away, and a four-page result pager and a points view slide in.
 */
package no.midatix.bikbok.game.view.activity

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout

import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_game_product.*

import no.midatix.bikbok.R
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.feed.model.block.game.FeedBlockGame
import no.midatix.bikbok.feed.model.block.game.ProductGameBlock
import no.midatix.bikbok.feed.model.block.game.ProductGameBlockItem
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.game.view.BaseGameActivity
import no.midatix.bikbok.game.view.fragment.OnProductResultListener
import no.midatix.bikbok.game.view.fragment.ProductGameResultFragment
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class ProductVsProductGameActivity : BaseGameActivity(), OnProductResultListener {

    private lateinit var productGameBlock: ProductGameBlock
    /**
     * Offset between the handle's left edge and the finger's raw X, captured on ACTION_DOWN so the
     * handle does not jump to put its edge under the finger.
     */
    private var dragXCenter: Float = 0f
    private lateinit var resultPagerAdapter: PagerAdapter
    /**
     * Kept so that cancelWinnerSelection and onBackPressed can stop a countdown that is still
     * running.
     */
    private var selectingTimer: CountDownTimer? = null
    /**
     * Filled by finishGame with all four items, best first, and read by ResultPagerAdapter; it
     * must hold four entries before the pager is attached.
     */
    private val resultOrder = ArrayList<ProductGameBlockItem>()
    /**
     * Item indices of the pair on screen; selectWinner and the countdown use them to tell the
     * loser from the winner.
     */
    private var currentLeftIndex: Int = NOT_SELECTED_INDEX
    private var currentRightIndex: Int = NOT_SELECTED_INDEX
    /**
     * A winner or loser index still holding NOT_SELECTED_INDEX means that round has not been
     * decided, and the countdown uses this to decide which round just ended.
     */
    private var firstWinnerIndex: Int = NOT_SELECTED_INDEX
    private var secondWinnerIndex: Int = NOT_SELECTED_INDEX
    private var firstLoserIndex: Int = NOT_SELECTED_INDEX
    private var secondLoserIndex: Int = NOT_SELECTED_INDEX
    /**
     * Product ids liked and not later disliked on this screen, returned to the caller in
     * onBackPressed.
     */
    private val likeProducts: ArrayList<String?> = ArrayList()

    companion object {
        // Overshoot in pixels that the handle travels past its final edge before it bounces back.
        private var ANIMATION_BOUNCE_VALUE = 50
        // Sentinel for "no index yet"; it is negative, so it can never match a real item position.
        private var NOT_SELECTED_INDEX = -9
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_product)

        // Requires the launching intent to carry extras holding the serialized block; without them
        // the !! throws.
        productGameBlock = intent.extras!!.getSerializable(FeedBlockGame.SERIALIZABLE) as ProductGameBlock
        // The background is the feed image loaded in gray shades, with the block's global color
        // laid over it.
        ImageUtil.setColorOverlay(backImageView, productGameBlock.globalColor)
        val url: String? = ImageUtil.getImageInGrayShade(productGameBlock.feedImage, ImageUtil.IMAGE_WIDTH)
        Picasso.with(this).load(url).into(backImageView)
        // Both shadows start hidden, and the drag handler fades them in as the handle nears either
        // side.
        leftShadowView.alpha = 0.0f
        rightShadowView.alpha = 0.0f
        gameTitleView.text = productGameBlock.gameTitle

        // Set event listeners
        cancelButton.setOnClickListener {
            onBackPressed()
        }
        // The handle's own drag protocol: DOWN grabs the handle and aborts any running countdown,
        // MOVE slides the handle and the split line, and UP commits to the side the finger was
        // released on.
        dragObjectView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    cancelWinnerSelection()
                    // Touching the handle while a countdown runs cancels that pending selection,
                    // so a player can change their mind until the timer ends.
                    dragXCenter = v.x - event.rawX
                }
                MotionEvent.ACTION_UP -> {
                    // Disabling stops further touch events during the commit animation;
                    // selectWinner also proceeds only while the handle is disabled.
                    dragObjectView.isEnabled = false
                    // Midpoint of the play area, e.g. a 1080 px screen with a 40 px margin gives
                    // 540 - 40 = 500; releasing left of 500 commits to the left, otherwise to the
                    // right.
                    val centerValue = (screenSize.x / 2 - resources.getDimension(R.dimen.product_game_margin)).toInt()
                    if (centerValue > event.rawX) {
                        animateLeft()
                        leftShadowView.alpha = 1f
                    } else {
                        animateRight()
                        rightShadowView.alpha = 1f
                    }
                    // UP returns false while the other handled actions return true; a true return
                    // on DOWN is what keeps MOVE and UP events coming to this listener.
                    return@setOnTouchListener false
                }
                MotionEvent.ACTION_MOVE -> {
                    // The new X is clamped between 0 and the parent width minus the handle width,
                    // so the handle never leaves its container.
                    var moveTo = Math.max(0f, event.rawX + dragXCenter)
                    moveTo = Math.min(moveTo, (v.parent as FrameLayout).width - v.width.toFloat())
                    val params = rightItemView.layoutParams as FrameLayout.LayoutParams
                    // The right image's left edge follows the handle's centre, so dragging left
                    // widens the right image and dragging right shows more of the left one.
                    params.leftMargin = moveTo.toInt() + v.width / 2
                    rightItemView.layoutParams = params
                    val centerValue = (screenSize.x / 2 - resources.getDimension(R.dimen.product_game_margin)).toInt()
                    if (moveTo < centerValue) {
                        rightShadowView.alpha = 0f
                        // Left shadow strength grows with the distance left of the centre, e.g.
                        // centre 500 and moveTo 250 give (500 - 250) / 500 = 0.5.
                        val value: Float = (centerValue - moveTo) / centerValue
                        leftShadowView.alpha = value
                    } else {
                        leftShadowView.alpha = 0f
                        // Mirror of the left case: moveTo 750 with centre 500 gives -(-250 / 500)
                        // = 0.5 for the right shadow.
                        val value: Float = (centerValue - moveTo) / centerValue * -1
                        rightShadowView.alpha = value
                    }
                    // The listener is cleared first because ViewPropertyAnimator keeps its
                    // listener between animations; a leftover one from animateLeft or animateRight
                    // would otherwise call selectWinner on a plain move.
                    v.animate().setListener(null).setDuration(0).x(moveTo).start()
                }
                else -> return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }
        resultPagerView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Exactly one of the four indicators is enabled at a time; any position above 2 lights
            // the fourth.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    firstPageIndicatorView.isEnabled = true
                    secondPageIndicatorView.isEnabled = false
                    thirdPageIndicatorView.isEnabled = false
                    fourthPageIndicator.isEnabled = false
                } else if (position == 1) {
                    firstPageIndicatorView.isEnabled = false
                    secondPageIndicatorView.isEnabled = true
                    thirdPageIndicatorView.isEnabled = false
                    fourthPageIndicator.isEnabled = false
                } else if (position == 2) {
                    firstPageIndicatorView.isEnabled = false
                    secondPageIndicatorView.isEnabled = false
                    thirdPageIndicatorView.isEnabled = true
                    fourthPageIndicator.isEnabled = false
                } else {
                    firstPageIndicatorView.isEnabled = false
                    secondPageIndicatorView.isEnabled = false
                    thirdPageIndicatorView.isEnabled = false
                    fourthPageIndicator.isEnabled = true
                }
            }
        })

        // Draw first pair
        loadImages(0, 1)
    }

    /**
     * Staggered exit after the game is registered: the footer leaves at 300 ms, the drag area at
     * 500 ms and the title at 700 ms. The title's end, about 950 ms in, switches the title text
     * and calls showResults.
     */
    override fun onGameActivityRegistered(pointsAwarded: Int) {
        // Hide the footer UI elements
        footerContainerView.postDelayed({
            // Slides from the current Y offset down by the screen height, moving the footer off
            // the bottom edge.
            val footerAnimation: TranslateAnimation = TranslateAnimation(0f, 0f, footerContainerView.translationY, screenSize.y.toFloat())
            footerAnimation.duration = 350
            footerAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    // A view animation only moves the drawing, so the view is hidden at the end to
                    // keep it from reappearing in its old spot.
                    footerContainerView.visibility = View.INVISIBLE
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
            footerContainerView.startAnimation(footerAnimation)
        }, 300)

        // Hide the drag UI elements
        dragContainerView.postDelayed({
            val dragAnimation: TranslateAnimation = TranslateAnimation(0f, 0f, dragContainerView.translationY, screenSize.y.toFloat())
            dragAnimation.duration = 250
            dragAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    dragContainerView.visibility = View.INVISIBLE
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
            dragContainerView.startAnimation(dragAnimation)
        }, 500)

        // Reset the title
        titleContainerView.postDelayed({
            val titleAnimation: TranslateAnimation = TranslateAnimation(0f, 0f, titleContainerView.translationY, screenSize.y.toFloat())
            titleAnimation.duration = 250
            titleAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    gameTitleView.setText(R.string.game_result_title)
                    // The results are shown only after the title has left, so the result title
                    // then slides back in with its new text.
                    showResults(pointsAwarded)
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
            titleContainerView.startAnimation(titleAnimation)
        }, 700)
    }

    /**
     * Chooses the next pair from which rounds are decided: after round one comes items 2 and 3,
     * and after round two come the two round winners.
     */
    private fun loadNextRound() {
        when {
            firstWinnerIndex == NOT_SELECTED_INDEX -> loadImages(0, 1)
            secondWinnerIndex == NOT_SELECTED_INDEX -> loadNextItems(2, 3)
            else -> loadNextItems(firstWinnerIndex, secondWinnerIndex)
        }
    }

    override fun onBackPressed() {
        // A running countdown would go on to the next round or register the game after the close.
        selectingTimer?.cancel()
        // The result carries the likeProducts ids under FeedFragment's extra key, so the feed can
        // react to likes changed here.
        val intent = Intent()
        intent.putStringArrayListExtra(FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS, likeProducts)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Records the pair as the current round, loads both images, and resets the split line to the
     * middle.
     */
    private fun loadImages(leftIndex: Int, rightIndex: Int) {
        currentLeftIndex = leftIndex
        currentRightIndex = rightIndex

        // Load left image
        val widthImage = ImageUtil.IMAGE_WIDTH
        var url =
                ImageUtil.getDisplayableImageUrl(productGameBlock.items[leftIndex].variant?.images?.main, ImageUtil.IMAGE_WIDTH)
        // Picasso treats a target height of 0 as "keep aspect ratio", so each image is scaled to
        // ImageUtil.IMAGE_WIDTH wide.
        Picasso.with(this).load(url).resize(widthImage, 0).into(leftItemView)

        // Load right image
        url = ImageUtil.getDisplayableImageUrl(productGameBlock.items[rightIndex].variant?.images?.main, ImageUtil.IMAGE_WIDTH)
        Picasso.with(this).load(url).resize(widthImage, 0).into(rightItemView)
        val params = rightItemView.layoutParams as FrameLayout.LayoutParams
        // Puts the right image's left edge at the play-area midpoint (screen width / 2 minus
        // margin), showing half of each product.
        params.leftMargin = (screenSize.x / 2 - resources.getDimension(R.dimen.product_game_margin)).toInt()
        rightItemView.layoutParams = params
    }

    /**
     * Starts a round after the first: restores the drag prompt, loads the pair, recentres the
     * handle and lets it be dragged again.
     */
    private fun loadNextItems(leftIndex: Int, rightIndex: Int) {
        cancelWinnerSelection()
        loadImages(leftIndex, rightIndex)
        // Centres the handle on the split line, e.g. midpoint 500 and a 100 px handle give x =
        // 450, whose centre matches the 500 px margin set in loadImages.
        val animateX = (screenSize.x / 2 - resources.getDimension(R.dimen.product_game_margin) - dragObjectView.width / 2).toInt()
        dragObjectView.animate().setListener(null).setDuration(0).x(animateX.toFloat()).start()
        dragObjectView.isEnabled = true
    }

    /**
     * Commit-left sequence: the handle overshoots to -50 over 200 ms, springs in to +50, then
     * settles at 0 over 50 ms each. Only then is the right item chosen, since moving left has
     * uncovered it.
     */
    private fun animateLeft() {
        dragObjectView.animate().setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                val layoutParams = rightItemView.layoutParams as FrameLayout.LayoutParams
                // The right image then starts just past half the handle, covering almost the whole
                // play area.
                layoutParams.leftMargin = (dragObjectView.width / 2 + resources.getDimension(R.dimen.product_game_margin)).toInt()
                rightItemView.layoutParams = layoutParams
                // Bounce back in, then settle at the edge before selecting
                dragObjectView.animate().setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        dragObjectView.animate().setListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                // The final leg ends with the handle at x 0 over the right
                                // product.
                                selectWinner(currentRightIndex)
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }
                        }).setDuration(50).x(0.0f).start()
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                }).setDuration(50).x(ANIMATION_BOUNCE_VALUE.toFloat()).start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {

            }
        }).setDuration(200).x(-ANIMATION_BOUNCE_VALUE.toFloat()).start()
    }

    /**
     * Mirror of animateLeft: the handle overshoots past the right edge (screen width minus handle
     * minus two margins) by 50 px, springs back 50 px inside it, settles on it, and then picks the
     * left item.
     */
    private fun animateRight() {
        dragObjectView.animate().setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                val layoutParams = rightItemView.layoutParams as FrameLayout.LayoutParams
                // Pushes the right image's left edge to the handle centre at the right edge,
                // leaving the left product almost fully visible.
                layoutParams.leftMargin = (screenSize.x - dragObjectView.width / 2 - 2 * resources.getDimension(R.dimen.product_game_margin)).toInt()
                rightItemView.layoutParams = layoutParams
                // Bounce back in, then settle at the edge before selecting
                dragObjectView.animate().setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        dragObjectView.animate().setListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                // The left item wins because the handle now rests at the right
                                // edge, uncovering the left product.
                                selectWinner(currentLeftIndex)
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }
                        }).setDuration(50).x(screenSize.x - dragObjectView.width - 2 * resources.getDimension(R.dimen.product_game_margin)).start()
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                }).setDuration(50).x(screenSize.x - dragObjectView.width - 2 * resources.getDimension(R.dimen.product_game_margin) - ANIMATION_BOUNCE_VALUE).start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        }).setDuration(200).x(screenSize.x - dragObjectView.width - 2 * resources.getDimension(R.dimen.product_game_margin) + ANIMATION_BOUNCE_VALUE).start()
    }

    /**
     * Starts the three-second countdown that locks in winnerIndex; when it ends, the result is
     * stored and either the next round or finishGame follows.
     */
    internal fun selectWinner(winnerIndex: Int) {
        // Proceeds only while the handle is disabled, as ACTION_UP leaves it; an enabled handle
        // makes the call a no-op.
        if(dragObjectView.isEnabled) {
            return
        }

        // Start selecting countdown
        dragObjectView.isEnabled = true
        // Re-enabling the handle lets a touch during the countdown reach ACTION_DOWN and cancel it
        // through cancelWinnerSelection.
        timerView.visibility = View.VISIBLE
        dragEmptyIconView.visibility = View.VISIBLE
        dragIconView.visibility = View.INVISIBLE
        footerDescriptionView.visibility = View.INVISIBLE
        footerTitleView.setText(R.string.product_game_selecting)
        // Runs 3000 ms and ticks every 100 ms.
        val timer: CountDownTimer = object : CountDownTimer(3000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds rounded up, e.g. 2950 ms left gives 2950 / 1000 + 1 = 3, and
                // 950 ms gives 1.
                val timerText: String = "${millisUntilFinished / 1000 + 1}"
                timerView.text = timerText
                // A tick with under 50 ms left shows 0 instead of the rounded-up 1.
                if (millisUntilFinished < 50) {
                    timerView.text = "0"
                }
            }

            override fun onFinish() {
                // The handle stays disabled until loadNextItems enables it again, so no drag can
                // start between rounds.
                dragObjectView.isEnabled = false

                // The empty slot tells which round just ended, and the loser is whichever current
                // index is not the winner.
                if (firstWinnerIndex == NOT_SELECTED_INDEX) {
                    firstWinnerIndex = winnerIndex
                    firstLoserIndex = if (winnerIndex == currentLeftIndex) currentRightIndex else currentLeftIndex
                    loadNextRound()
                } else if (secondWinnerIndex == NOT_SELECTED_INDEX) {
                    secondWinnerIndex = winnerIndex
                    secondLoserIndex = if (winnerIndex == currentLeftIndex) currentRightIndex else currentLeftIndex
                    loadNextRound()
                } else {
                    timerView.visibility = View.GONE
                    dragEmptyIconView.visibility = View.GONE
                    dragIconView.visibility = View.VISIBLE
                    // In the final round winnerIndex is the overall winner, and finishGame works
                    // out the runner-up from the current pair.
                    finishGame(winnerIndex)
                }
            }
        }
        timer.start()
        selectingTimer = timer
    }

    /**
     * Stops any pending countdown and puts the footer, icons and shadows back into their "drag to
     * choose" state.
     */
    private fun cancelWinnerSelection() {
        selectingTimer?.cancel()
        timerView.visibility = View.INVISIBLE
        dragEmptyIconView.visibility = View.INVISIBLE
        dragIconView.visibility = View.VISIBLE
        footerDescriptionView.visibility = View.VISIBLE
        footerTitleView.setText(R.string.product_game_drag)
        leftShadowView.alpha = 0f
        rightShadowView.alpha = 0f
    }

    /**
     * Builds the final ranking in this order: overall winner, final-round loser, then the losers
     * of rounds one and two. It then registers the game for this block with the "product-games"
     * payload.
     */
    private fun finishGame(winnerIndex: Int) {
        resultOrder.add(productGameBlock.items[winnerIndex])
        // The runner-up is the other member of the final pair, that is, the other round-one or
        // round-two winner.
        resultOrder.add(productGameBlock.items[if (winnerIndex == currentLeftIndex) currentRightIndex else currentLeftIndex])
        resultOrder.add(productGameBlock.items[firstLoserIndex])
        resultOrder.add(productGameBlock.items[secondLoserIndex])
        registerGameActivity(presenter.getGamePayload("product-games", productGameBlock.id))
    }

    /**
     * Brings in the results: the title slides in from the right, the pager starts on page 0, and
     * the points view is bound and animated.
     */
    internal fun showResults(pointsAwarded: Int) {
        // Show the title
        val titleAnimation: TranslateAnimation = TranslateAnimation(screenSize.x.toFloat(), titleContainerView.translationX, titleContainerView.translationY, titleContainerView.translationY)
        titleAnimation.duration = 300
        titleContainerView.startAnimation(titleAnimation)

        // Setup the pager
        resultPagerAdapter = ResultPagerAdapter(supportFragmentManager)
        resultPagerView.adapter = resultPagerAdapter
        resultPagerView.setCurrentItem(0)
        firstPageIndicatorView.isEnabled = true
        secondPageIndicatorView.isEnabled = false
        thirdPageIndicatorView.isEnabled = false
        fourthPageIndicator.isEnabled = false

        // The points shown are the block's own points value, not the pointsAwarded argument, which
        // only decides visibility below.
        resultContainerView.bindView(productGameBlock.points.toString(), String.format(getString(R.string.quote_result_description), productGameBlock.points.toString()))
        animateResultPoints(resultContainerView)

        // When no points were awarded, the circle and description are hidden, while the pager
        // still appears later.
        if (pointsAwarded == 0) {
            circle_layout.visibility = View.GONE
            result_description.visibility = View.GONE
        }
    }

    /**
     * Runs after the points animation and slides the result pager and its page indicators in from
     * the right edge together, each over 300 ms.
     */
    override fun onPointsAnimated() {
        // Show the results pager
        val resultsAnimation = TranslateAnimation(screenSize.x.toFloat(), resultPagerView.translationX, resultPagerView.translationY, resultPagerView.translationY)
        resultsAnimation.duration = 300
        resultsAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // The views are made visible when the slide starts, because they stay hidden until
                // the results phase.
                resultPagerView.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        resultPagerView.startAnimation(resultsAnimation)

        // Show the pager indicators
        val resultsAnimation2 = TranslateAnimation(screenSize.x.toFloat(),
            indicatorContainerView.translationX, indicatorContainerView.translationY, indicatorContainerView.translationY)
        resultsAnimation2.duration = 300
        resultsAnimation2.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                indicatorContainerView.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        indicatorContainerView.startAnimation(resultsAnimation2)
    }

    /**
     * Builds one ProductGameResultFragment per ranked item, passing the product image, id, URL,
     * name and price as string arguments.
     */
    private inner class ResultPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val itemResultFragment = ProductGameResultFragment()
            val bundle = Bundle()
            val item = resultOrder[position]
            // Positional destructuring: the second to fourth components of the item are taken as
            // title, description and variant.
            val (_, title, description, variant) = item
            bundle.putString(ProductGameResultFragment.IMAGE_URL_EXTRA, variant?.images?.main)
            bundle.putString(ProductGameResultFragment.PRODUCT_ID_EXTRA, variant?.id)
            bundle.putString(ProductGameResultFragment.PRODUCT_URL_EXTRA, variant?.url)
            bundle.putString(ProductGameResultFragment.PRODUCT_NAME_EXTRA, variant?.name)
            bundle.putString(ProductGameResultFragment.PRODUCT_PRICE_EXTRA, variant?.price)

            // Only the overall winner's page carries the item's result title and description; the
            // other three get empty strings.
            if(position == 0){
                bundle.putString(ProductGameResultFragment.RESULT_TITLE_EXTRA, title)
                bundle.putString(ProductGameResultFragment.RESULT_DESCRIPTION_EXTRA, description)
            } else {
                bundle.putString(ProductGameResultFragment.RESULT_TITLE_EXTRA, "")
                bundle.putString(ProductGameResultFragment.RESULT_DESCRIPTION_EXTRA, "")
            }
            itemResultFragment.arguments = bundle
            return itemResultFragment
        }

        override fun getCount(): Int {
            // The fixed count of 4 matches the four entries finishGame adds to resultOrder.
            return 4
        }
    }

    /**
     * Sends a like request for the product through CallExecution and records the id for the
     * screen's result.
     */
    override fun onProductLike(productId: String) {
        applicationContext?.let { context ->
            CallExecution<JsonApiContainer>(context)
                .call(Backend(context).api.createLike(productId))
                .execute()
            // Liking the same product twice adds its id twice, and a later dislike removes only
            // one copy.
            likeProducts.add(productId)
        }
    }

    /**
     * Sends a request to delete the like and drops one occurrence of the id from likeProducts.
     */
    override fun onProductDislike(productId: String) {
        applicationContext?.let { context ->
            CallExecution<JsonApiContainer>(context)
                .call(Backend(context).api.deleteLike(productId))
                .execute()
            // ArrayList.remove returns false and changes nothing when the id was never liked on
            // this screen.
            likeProducts.remove(productId)
        }
    }
}
