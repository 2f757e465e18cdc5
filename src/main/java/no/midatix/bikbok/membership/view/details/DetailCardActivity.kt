/*
 * Detail screen for one membership level: the title, the front card view, the benefits list and a
 * card fragment that can flip to a back face. The front fragment is added only on a fresh start.
 * flipCard replaces it with the back fragment and puts that on the back stack, so popping the
 * stack flips the card back. isShowingBack tracks which face flipCard last showed. waitingToClose
 * lets onFragmentFlipped, called from the front fragment's animator, finish the activity once the
 * flip started by the up button ends.
 */
package no.midatix.bikbok.membership.view.details

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import no.midatix.bikbok.R
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.membership.presenter.delegate.MembershipCardResources
import no.midatix.bikbok.membership.view.FragmentFlipper
import no.midatix.bikbok.membership.view.MembershipCardFrontView

class DetailCardActivity : CustomFontActivity(), FragmentFlipper {

    companion object {
        /**
         * Extras keys: a Boolean for whether the level is reached, and a String ArrayList of
         * benefit lines.
         */
        val IS_REACHED = "DetailCardActivity.IS_REACHED"
        val BENEFITS = "DetailCardActivity.BENEFITS"
    }

    /**
     * Set when flipCard shows the back and cleared when flipCard pops it. A pop from the up button
     * leaves it unchanged.
     */
    private var isShowingBack = false
    private var waitingToClose = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership_detail_card)

        findViewById<ImageView>(R.id.upButtonImageView).setOnClickListener {
            if (supportFragmentManager.backStackEntryCount > 0) {
                // Flip back to the front first; the activity finishes once the flip animation ends
                waitingToClose = true
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
        }

        // All content comes from extras. With no extras, only the up button is wired.
        intent.extras?.apply {
            val values = getParcelable<MembershipCardResources>(MembershipCardResources.PARCELABLE)
            val isReached = getBoolean(IS_REACHED, false)
            val benefits = getStringArrayList(BENEFITS)
            findViewById<TextView>(R.id.titleValueTextView).text = values.membershipLevelName
            if (isReached) {
                // A reached level flips to the back after 500 ms. flipCard checks isFinishing
                // because the activity may close before the delay fires, and may run after the
                // state is saved.
                Handler().postDelayed({ flipCard(values) }, 500)
            } else {
                // Levels that are not reached hide the label above the title.
                findViewById<TextView>(R.id.titleLabelTextView).visibility = View.GONE
            }
            findViewById<MembershipCardFrontView>(R.id.membershipCardView).show(values, isReached)
            // Each benefit string becomes one row, bound to cardBenefitTextView inside the line
            // layout.
            findViewById<ListView>(R.id.benefitsListView).adapter = ArrayAdapter<String>(this@DetailCardActivity, R.layout.view_membership_detail_card_benefit_line, R.id.cardBenefitTextView, benefits)
            // The front face, whose flip animation reports its end through onFragmentFlipped
            if (savedInstanceState == null) {
                // The whole extras bundle becomes the fragment's arguments, so it reads the same
                // resources and IS_REACHED flag. On restore this is skipped, because the fragment
                // manager brings its fragments back itself.
                supportFragmentManager.beginTransaction().add(hyper.no.bikbok.R.id.membershipCardView, DetailCardFrontFragment().also { it.arguments = this }).commit()
            }
        }
    }

    private fun flipCard(values: MembershipCardResources) {
        if (!isFinishing) {
            // A second call pops the back fragment. That pop runs the left-flip pair, which is
            // given as the pop animations.
            if (isShowingBack) {
                supportFragmentManager.popBackStack()
                isShowingBack = false
            } else {
                isShowingBack = true
                supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                                R.anim.card_flip_right_in, R.anim.card_flip_right_out,
                                R.anim.card_flip_left_in, R.anim.card_flip_left_out)
                        .replace(hyper.no.bikbok.R.id.membershipCardView, DetailCardBackFragment.newInstance(values))
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
            }
        }
    }

    /**
     * Runs when an animation of the front fragment ends, whether flipping away or back. It closes
     * the activity only when the up button set waitingToClose.
     */
    override fun onFragmentFlipped() {
        if (waitingToClose) {
            finish()
        }
    }
}
