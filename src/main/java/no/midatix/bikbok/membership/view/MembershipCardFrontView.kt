/*
 * Shows the front of a membership card in one of two modes. show records whether the card is the
 * user's own, sets the background image, then fills the text: an owned card shows the stored
 * profile's name and points, and any other card shows a lock icon with the level name and points
 * from the card resources. Clicks on the background image are passed, with those same resources,
 * to the listener set through onClick.
 */
package no.midatix.bikbok.membership.view

import android.content.Context
import android.graphics.Color
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getColorCompat
import no.midatix.bikbok.common.extensions.getProfile
import no.midatix.bikbok.membership.presenter.delegate.MembershipCardResources

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.find

class MembershipCardFrontView : FrameLayout, AnkoLogger {
    private var onClickListener: ((MembershipCardResources) -> Unit)? = null
    /**
     * Child views are resolved on first access, after the constructors have inflated the layout.
     */
    private val backgroundImageView: ImageView by lazy { findViewById<ImageView>(R.id.cardBackgroundImageView) }
    private val lockImageView: ImageView by lazy { findViewById<ImageView>(R.id.cardLockImageView) }
    private val levelNameTextView: TextView by lazy { findViewById<TextView>(R.id.cardHolderNameTextView) }
    private val pointsTextView: TextView by lazy { find<TextView>(R.id.cardTotalPointsTextView) }
    private var isOwnedByUser: Boolean = true

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_membership_card_front, this)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(context, R.layout.view_membership_card_front, this)
    }

    fun show(cardResources: MembershipCardResources, isOwnedByUser: Boolean) {
        // Stored first because displayData reads it to pick the mode.
        this.isOwnedByUser = isOwnedByUser
        showImage(cardResources.frontBackgroundImageRes)
        displayData(cardResources)
        addOnClickListener(cardResources)
    }

    /**
     * The listener is read at click time, so it may be set before or after show.
     */
    fun onClick(listener: (MembershipCardResources) -> Unit) {
        this.onClickListener = listener
    }

    private fun showImage(@DrawableRes imageRes: Int) {
        backgroundImageView.setImageResource(imageRes)
    }

    private fun displayData(resources: MembershipCardResources) {
        try {
            if (isOwnedByUser) {
                displayCurrentCardData(resources.textColorRes)
            } else {
                displayNextCardData(resources.textColorRes, resources.lockImageRes, resources.membershipLevelName, resources.points)
            }
        } catch (exception: Exception) {
            error(exception.message, exception)
        }
    }

    private fun displayCurrentCardData(colorId: Int) {
        // Hidden so that a lock shown by an earlier show call for a non-owned card does not
        // remain.
        lockImageView.visibility = View.GONE
        val profile = context.getProfile()
        // With no stored profile, the text views keep whatever they showed before.
        if (profile != null) {
            val color = context.getColorCompat(colorId)
            levelNameTextView.text = profile.fullName
            levelNameTextView.setTextColor(Color.WHITE)
            // A missing membership shows 0 points.
            val points = profile.membership?.points ?: 0
            pointsTextView.text = "$points"
            pointsTextView.setTextColor(color)
        }
    }

    private fun displayNextCardData(@ColorRes textColorRes: Int, @DrawableRes lockImageRes: Int, levelName: String, points: Int) {
        val color = context.getColorCompat(textColorRes)
        lockImageView.setImageResource(lockImageRes)
        lockImageView.visibility = View.VISIBLE

        levelNameTextView.setTextColor(color)
        levelNameTextView.text = levelName

        pointsTextView.text = "$points"
        pointsTextView.setTextColor(color)
    }

    private fun addOnClickListener(cardResources: MembershipCardResources) {
        backgroundImageView.setOnClickListener { onClickListener?.invoke(cardResources) }
    }
}
