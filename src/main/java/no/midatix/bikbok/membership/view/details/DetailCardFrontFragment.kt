/*
 * Front face of the card on the detail screen. onViewCreated hides the separator/title group and
 * shows the resources and IS_REACHED flag taken from the arguments the activity passed.
 * onCreateAnimator loads whatever animator the transaction supplies. When that animator ends, it
 * calls onFragmentFlipped on the host activity, which is cast to FragmentFlipper.
 */
package no.midatix.bikbok.membership.view.details

import android.animation.Animator
import android.animation.AnimatorInflater
import android.os.Bundle
import android.support.constraint.Group
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import no.midatix.bikbok.R
import no.midatix.bikbok.common.AnimatorEndListener
import no.midatix.bikbok.common.extensions.requireView
import no.midatix.bikbok.membership.presenter.delegate.MembershipCardResources
import no.midatix.bikbok.membership.view.FragmentFlipper
import no.midatix.bikbok.membership.view.MembershipCardFrontView

class DetailCardFrontFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_detail_card_front, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Group>(R.id.separatorTitleGroup).visibility = View.GONE
        arguments?.let { arg ->
            val values = arg.getParcelable<MembershipCardResources>(MembershipCardResources.PARCELABLE)
            val isReached = arg.getBoolean(DetailCardActivity.IS_REACHED, false)
            requireView().findViewById<MembershipCardFrontView>(R.id.membershipCardView).show(values, isReached)
        }
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        return try {
            val act = activity
            if (act != null) {
                // nextAnim is the resource given through setCustomAnimations. When none was given,
                // as for the initial add, it is 0 and loading fails. The catch then returns null,
                // so no animation runs and no flip is reported.
                val animator = AnimatorInflater.loadAnimator(act, nextAnim)
                // Attached to both enter and exit animations, so the host hears the end of a flip
                // in either direction.
                animator.addListener(AnimatorEndListener {
                    (act as FragmentFlipper).onFragmentFlipped()
                })
                animator
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
