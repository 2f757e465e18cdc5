/*
 * Shows the rewards screen as a stack of cards built by the presenter, which it asks to fetch on
 * view creation, on pull-to-refresh and after most activity results. Results come back through the
 * RequiredRewardViewOps callbacks, and onSuccessGetData rebuilds rewards_container from scratch: a
 * black shadow overlay, a title label, then each card with a pocket image below it. Tapping a card
 * disables it, stores a hidden clone from the presenter and hands both to RewardAnimationManager.
 * onResume reverses those animations and re-enables the views, and onPause cancels any pending
 * request.
 */
package no.midatix.bikbok.rewards.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import kotlinx.android.synthetic.main.fragment_rewards.*

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.getStatusBarSize
import no.midatix.bikbok.common.extensions.requireView
import no.midatix.bikbok.common.extensions.toDp
import no.midatix.bikbok.common.extensions.getToolbarSize
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.rewards.presenter.ProvidedRewardsPresenterOps
import no.midatix.bikbok.rewards.view.activation.UseRewardActivity
import no.midatix.bikbok.rewards.view.animations.RewardAnimationManager

import org.jetbrains.anko.dip

class RewardsFragment :
        Fragment(),
        RequiredRewardViewOps,
        SwipeRefreshLayout.OnRefreshListener {

    //region Properties
    var presenter: ProvidedRewardsPresenterOps? = null
    /**
     * Hidden clone of the last tapped card, kept so setFrontCopy can remove it before adding the
     * next one.
     */
    private var frontCopy: View? = null
    /**
     * Full-size black overlay, recreated on every rebuild with alpha 0; onResume treats alpha 1 as
     * shown.
     */
    private var shadow: View? = null
    private var lastItemIndex: Int = 0
    //endregion

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_rewards, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbar()
        refresh_layout.setOnRefreshListener(this)
        // The spinner is turned on before the first fetch, and onSuccessGetData or onFail turns it
        // off.
        refresh_layout.isRefreshing = true
        presenter?.fetchData()
        MixPanelManager(activity!!.applicationContext).sendDisplayRewardsEvent()
    }

    override fun onRefresh() {
        presenter?.fetchData()
    }

    override fun onResume() {
        super.onResume()
        RewardAnimationManager.reverseAnimations()
        // Re-enables every child, undoing the isEnabled = false set when a card was tapped.
        enableLastItem()

        // The shadow is null until the first successful load, and it is hidden only when fully
        // opaque.
        shadow?.let {
            if (it.alpha == 1f)
                RewardAnimationManager.hideShadow(it)
        }
    }

    override fun onPause() {
        super.onPause()
        presenter?.cancelRequest()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            UseRewardActivity.DELETE_REWARD -> {
                // A null intent or a missing extra both become -1, so no view is removed.
                val pos = data?.getIntExtra(UseRewardActivity.REWARD_POSITION, -1)?:-1
                if (pos > -1) {
                    // setRewards tags each card with its list index, so the returned position
                    // finds the matching card.
                    rewards_container.removeView(rewards_container.findViewWithTag(pos))
                }
            }
            else -> {
                // Any other request code shows the spinner and refetches after a 1000 ms delay.
                refresh_layout.isRefreshing = true
                Handler().postDelayed({ presenter?.fetchData() },1000)}
        }
    }
    
    //region RequiredRewardViewOps
    override fun onSuccessGetData(views: List<View>) {
        refresh_layout.isRefreshing = false
        setRewards(views)
    }

    override fun onFail(message: String) {
        // If the fragment is detached, activity is null and the spinner reset and snackbar are
        // skipped.
        activity?.runOnUiThread {
            refresh_layout.isRefreshing = false
            Snackbar.make(rewards_container, message, android.support.design.widget.Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun getApplicationContext() = activity?.applicationContext

    override fun getRewardContainer() = rewards_container
    //endregion

    //region Set UI elements
    private fun setToolbar() {
        (activity as? AppCompatActivity)?.let { activity ->
            toolbar.title = ""
            toolbar.setNavigationIcon(R.drawable.navigation_icon)
            activity.setSupportActionBar(toolbar)
            val drawerLayout = activity.findViewById<View>(hyper.no.bikbok.R.id.drawer_layout) as DrawerLayout
            val toggle = ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            toggle.isDrawerIndicatorEnabled = false
            drawerLayout.addDrawerListener(toggle)
            toggle.syncState()
            toggle.setToolbarNavigationClickListener { drawerLayout.openDrawer(Gravity.START) }
        }
    }

    private fun setRewards(views: List<View>) {
        // Clearing everything means each load rebuilds the shadow, labels and cards, and drops any
        // front copy.
        rewards_container.removeAllViews()

        val containerSize = getContainerSize(views.size)
        // This must run before addView(shadow), because setRewardContainer creates the new shadow
        // view.
        setRewardContainer(requireContext(), containerSize)
        // Added first, so it is drawn beneath the labels and the cards.
        rewards_container.addView(shadow)
        rewards_container.addView(getListLabels(requireContext(), views.size))

        views.forEachIndexed { index, view ->
            view.tag = index
            view.setOnClickListener {
                lastItemIndex = index
                // The card stays disabled against repeated taps until onResume re-enables it.
                it.isEnabled = false
                setFrontCopy(index)
                RewardAnimationManager.moveCardUp(it, frontCopy, shadow, index, presenter?.getRewardAt(index), this)
            }
            rewards_container.addView(view)
            // Cards sit 120dp apart, ending at the container bottom; with 3 cards, index 0 is at
            // containerSize minus 360dp and index 2 at containerSize minus 120dp.
            view.y = (containerSize - activity!!.dip(120) * (views.size - index)).toFloat()

            // Each pocket is added right after its card, so it draws over that card but under the
            // next one.
            addPocketSeparatorToView(view.context, containerSize, views.size - index)
                    .apply { rewards_container.addView(this) }

        }
    }

    private fun enableLastItem() {
        // The range includes childCount; getChildAt returns null for that index and ?.let skips
        // it.
        for (i in 0..rewards_container.childCount) {
            rewards_container.getChildAt(i)?.let {
                it.isEnabled = true
            }
        }
    }

    private fun getContainerSize(numberOfItems: Int): Int {
        val size = requireView().context.getScreenSize().y - requireView().context.getToolbarSize() - requireView().context.getStatusBarSize()

        // The screen height minus toolbar and status bar fits 3 cards; 5 cards make it 2 × 120dp
        // taller.
        return if (numberOfItems <= 3) size else size + activity!!.dip(120) * (numberOfItems - 3)
    }

    private fun setRewardContainer(context: Context, containerSize: Int) {
        // The container and the shadow share these params, so the shadow covers the container
        // exactly.
        val layoutParms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerSize)
        rewards_container.layoutParams = layoutParms
        shadow = View(context).apply {
            layoutParams = layoutParms
            setBackgroundColor(Color.BLACK)
            alpha = 0f
        }
    }

    fun setFrontCopy(index: Int) {
        frontCopy?.let {
            rewards_container.removeView(it)
        }
        frontCopy = presenter?.getCloneAt(index)
        // Added last and hidden, so the clone sits above all other children.
        frontCopy?.visibility = View.GONE
        rewards_container.addView(frontCopy)
    }

    private fun addPocketSeparatorToView(context: Context, containerSize: Int, position: Int): View {
        val cardPosition = (containerSize - activity!!.dip(120) * position).toFloat()
        val pocket = ImageView(context)
        val drawable = resources.getDrawable(R.drawable.reward_card_pocket_shadow)
        // The drawable's bottom edge lands 121dp below the card top, 1dp past the 120dp card slot.
        val y = cardPosition + activity!!.dip(121) - drawable.intrinsicHeight
        pocket.y = y
        pocket.setImageDrawable(drawable)

        return pocket
    }

    private fun getListLabels(context: Context, number: Int): View {
        val size = requireView().context.getScreenSize().y - requireView().context.getToolbarSize() - requireView().context.getStatusBarSize()
        val labels = LayoutInflater.from(context).inflate(R.layout.view_reward_labels_list, null, false)
        val title = labels.findViewById<View>(R.id.reward_label_title) as TextView
        // measure(0,0) uses UNSPECIFIED specs, so measuredHeight is known before layout.
        labels.measure(0,0)
        // The label sits at a third of the usable height, minus 120 for one card or 240 for two or
        // more (converted by toDp), then raised by two thirds of its own height.
        when(number) {
            0 -> {
                title.text = context.getString(R.string.rewards_title_up_zero)
                labels.y = (size / 3).toFloat() - ((labels.measuredHeight / 3) * 2)
            }
            1 -> {
                title.text = context.getString(R.string.rewards_title_up_one)
                labels.y = ((size - 120.toDp(context)) / 3).toFloat() - ((labels.measuredHeight / 3) * 2)
            }
            else -> {
                title.text = context.getString(R.string.rewards_title_up_else)
                labels.y = ((size - 240.toDp(context)) / 3).toFloat() - ((labels.measuredHeight / 3) * 2)
            }
        }
        return labels
    }

    //endregion
}
