/*
 * Shows one reward as a coupon whose front face can flip to a back face and be closed with a
 * result for the caller. The front fragment fills the container on first creation, and flipCoupon
 * swaps in the back fragment as a back stack entry, so popping that entry flips to the front
 * again. showingBack tracks which face is up. waitingForTransition lets a tap on the back flip to
 * the front and finish only once notifyFlipAnimationIsDone is called. The delete and use paths
 * return the list position the screen was opened with.
 */
package no.midatix.bikbok.rewards.view.activation

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.RelativeLayout

import com.squareup.picasso.Picasso

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.manageFragment
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.rewards.model.Reward
import no.midatix.bikbok.rewards.presenter.service.TimerManager

class UseRewardActivity : CustomFontActivity(), CouponManager {

    private var reward: Reward? = null
    private var showingBack = false
    private var waitingForTransition = false

    companion object {
        /**
         * Also used as the request code when an expired reward is opened for a result.
         */
        val DELETE_REWARD = 1
        val USE_REWARD = 2
        val REDEEM_REWARD = "UseRewardActivity.REDEEM_REWARD"
        val REWARD_POSITION = "UseRewardActivity.REWARD_POSITION"
    }

    /**
     * Stays -1 when the starting intent carries no position, and that -1 is then returned with the
     * delete and use results.
     */
    private var index = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_reward)
        reward = intent.extras.getParcelable(Reward.PARCELABLE)
        index = intent.extras.getInt(REWARD_POSITION, -1)
        findViewById<RelativeLayout>(R.id.root_activation_reward).setOnClickListener {
            if (showingBack) {
                waitingForTransition = true
                flipCoupon()
            } else {
                finish()
            }
        }

        // A re-created screen keeps the face its back stack restored, and adds no front or flip.
        showingBack = supportFragmentManager.backStackEntryCount > 0
        // Runs only on first creation and only with a reward, so a restored screen does not stack
        // a second front fragment.
        reward?.takeIf { savedInstanceState == null }?.let {
            manageFragment { transaction ->
                transaction.replace(R.id.reward_container, FrontRewardFragment.newInstance(it))
            }

            it.imageBack?.let {
                if (!it.isNullOrEmpty()) {
                    // Picasso's fetch downloads the back image with no target, which only warms
                    // its cache for the back face.
                    Picasso.with(this).load(it).fetch()
                }
            }

            val usedAt = reward?.usedAt
            // A reward that is already used, or for which TimerManager.has reports true, opens on
            // its back face with a flip 500 ms after the front is placed.
            if (!usedAt.isNullOrEmpty() || TimerManager.has(it.id)) {
                Handler().postDelayed({
                    flipCoupon()
                }, 500)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Suppresses the window transition whenever the screen pauses, including when it finishes.
        overridePendingTransition(0, 0)
    }

    override fun flipCoupon() {
        // Ignores a flip that arrives after finishing began, such as the delayed one from
        // onCreate.
        if (!isFinishing) {
            if (showingBack) {
                // Popping the entry reverses the replace, so the front returns with the left flip
                // animations.
                supportFragmentManager.popBackStack()
                showingBack = false
            } else {
                reward?.let {
                    showingBack = true
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            R.anim.card_flip_right_in,
                            R.anim.card_flip_right_out,
                            R.anim.card_flip_left_in,
                            R.anim.card_flip_left_out
                        )
                        .replace(R.id.reward_container, BackRewardFragment.newInstance(it))
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
                }
            }
        }
    }

    override fun notifyFlipAnimationIsDone() {
        // Finishes only when a root tap asked for the flip, so other flips leave the screen open.
        if (waitingForTransition) {
            waitingForTransition = false
            finish()
        }
    }

    override fun deleteCoupon() {
        intent.putExtra(REWARD_POSITION, index)
        setResult(DELETE_REWARD, intent)
        finish()
    }

    override fun closeCoupon() {
        finish()
    }

    override fun updateCoupon() {
        intent.putExtra(REWARD_POSITION, index)
        setResult(USE_REWARD, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_OK, intent)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
