/*
 * Shows the card for a newly granted membership level. The level name (default "Basic") and the
 * card resources come from intent extras, and the holder's name and points come from the stored
 * profile. Tapping the root view closes the screen.
 */
package no.midatix.bikbok.membership.view

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.FrameLayout
import android.widget.TextView
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getColorCompat
import no.midatix.bikbok.common.extensions.getProfile
import no.midatix.bikbok.membership.model.MembershipCard
import no.midatix.bikbok.membership.presenter.delegate.MembershipCardResources

class NewMembershipCardActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership_new_card)
        // The name fills the text_down string. Inside the profile block below, a lambda parameter
        // with the same name hides it.
        val name = intent.extras.getString(MembershipCard.NAME,"Basic")
        val cardResources = intent.extras.getParcelable<MembershipCardResources>(MembershipCardResources.PARCELABLE)

        findViewById<FrameLayout>(R.id.root_view).setOnClickListener {
            finish()
        }

        findViewById<FrameLayout>(R.id.card_root).setBackgroundResource(cardResources.frontBackgroundImageRes)
        findViewById<TextView>(R.id.text_down).text = getString(R.string.membership_new_card_text_down,name)
        // Name and points are set only when a profile exists and has a full name. Otherwise those
        // views keep their layout defaults.
        getProfile()?.let { profile ->
            profile.fullName?.let { name ->
                findViewById<TextView>(R.id.card_name).text = name
                findViewById<TextView>(R.id.card_name).setTextColor(getColorCompat(cardResources.textColorRes))
                findViewById<TextView>(R.id.card_points).text = cardResources.points.toString()
                findViewById<TextView>(R.id.card_points).setTextColor(getColorCompat(cardResources.textColorRes))
            }
        }
    }
}
