/*
 * Turns a MembershipCard into the drawable, string and colour resource ids, plus the display name
 * and points, that a card row shows and that are passed to the detail screen. The class is
 * Parcelable so it can travel as an intent extra under the PARCELABLE key. from picks the resource
 * set by matching the card's name against the four level names.
 */
package no.midatix.bikbok.membership.presenter.delegate

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcelable
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

import kotlinx.android.parcel.Parcelize

import no.midatix.bikbok.R
import no.midatix.bikbok.membership.model.MembershipCard

@SuppressLint("ParcelCreator")
@Parcelize
data class MembershipCardResources(
    @DrawableRes val frontBackgroundImageRes: Int,
    @DrawableRes val backBackgroundImageRes: Int,
    @DrawableRes val lockImageRes: Int,
    @StringRes val descriptionTextRes: Int,
    @ColorRes val textColorRes: Int,
    val membershipLevelName: String,
    val points: Int
) : Parcelable {
    companion object {
        const val PARCELABLE = "MEMBERSHIP_CARD_RESOURCES"

        fun from(card: MembershipCard, context: Context): MembershipCardResources {
            // The display name is the membership_card_name string formatted with the raw card
            // name, the same way for every level.
            val membershipLevelName = context.getString(R.string.membership_card_name, card.name)

            // Matching is exact and case-sensitive, so "gold" falls to the else branch and throws
            // IllegalArgumentException, which callers must expect for any unknown level.
            return when (card.name) {
                "Basic" -> MembershipCardResources(
                    R.drawable.membership_card_basic,
                    R.drawable.membership_card_back_basic,
                    -1,
                    R.string.membership_current_card_description,
                    R.color.membership_black,
                    membershipLevelName,
                    card.minPoints
                )
                "Silver" -> MembershipCardResources(
                    R.drawable.membership_card_silver,
                    R.drawable.membership_card_back,
                    R.drawable.membership_lock_silver,
                    R.string.membership_silver_benefits,
                    R.color.membership_black,
                    membershipLevelName,
                    card.minPoints
                )
                "Gold" -> MembershipCardResources(
                    R.drawable.membership_card_gold,
                    R.drawable.membership_card_back,
                    R.drawable.membership_lock_gold,
                    R.string.membership_gold_benefits,
                    R.color.membership_gold,
                    membershipLevelName,
                    card.minPoints
                )
                "Black" -> MembershipCardResources(
                    R.drawable.membership_card_black,
                    R.drawable.membership_card_back,
                    R.drawable.membership_lock_black,
                    R.string.membership_black_benefits,
                    R.color.membership_black,
                    membershipLevelName,
                    card.minPoints
                )
                else -> throw IllegalArgumentException("Invalid card level: ${card.name}")
            }
        }
    }
}
