/*
 * Back face of a membership card, created through newInstance with the card resources as
 * arguments. onViewCreated loads the back background and then, from the first stored Profile,
 * fills in the holder's points and name. When the profile has a member id, it also draws that id
 * as a Code 128 barcode. While the fragment is resumed, screen brightness is raised to maximum if
 * settings may be written. onPause restores the user's level under the same check.
 */
package no.midatix.bikbok.membership.view.details

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.canWriteSettings
import no.midatix.bikbok.common.extensions.requireView
import no.midatix.bikbok.common.extensions.setMaxBright
import no.midatix.bikbok.common.extensions.setUserBright
import no.midatix.bikbok.common.extensions.toDp
import no.midatix.bikbok.common.extensions.withExtras
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.membership.presenter.delegate.MembershipCardResources
import no.midatix.bikbok.membership.util.ImageUtil
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import no.midatix.memoryorm.Memory

class DetailCardBackFragment : Fragment() {

    companion object {
        /**
         * The resources go under MembershipCardResources.PARCELABLE, the same key onViewCreated
         * reads back.
         */
        fun newInstance(values: MembershipCardResources) = DetailCardBackFragment().apply {
            arguments = Bundle().withExtras(MembershipCardResources.PARCELABLE to values)
        }
    }

    /**
     * Reads the first Profile stored through Memory. Returns null when the fragment has no
     * activity.
     */
    private fun getProfile(): Profile? {
        val act = activity
        return if (act != null) {
            val memory = Memory(act)
            memory.fetchFirst(Profile::class.java)
        } else null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_detail_card_back, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let { arg ->
            val values = arg.getParcelable<MembershipCardResources>(MembershipCardResources.PARCELABLE)
            activity?.apply {
                ImageUtil.loadPictureSafelyFromResources(this, values.backBackgroundImageRes,
                        requireView().findViewById<LinearLayout>(R.id.root_back), null)
                // Text on the back is white, whatever textColorRes the resources hold.
                requireView().findViewById<TextView>(R.id.card_level).setTextColor(Color.WHITE)
                requireView().findViewById<TextView>(R.id.card_points).setTextColor(Color.WHITE)
                getProfile()?.let { profile ->
                    val points = profile.membership?.points ?: 0
                    requireView().findViewById<TextView>(R.id.card_points).text = getString(R.string.membership_points, points)
                    requireView().findViewById<TextView>(R.id.card_name).text = profile.fullName
                    // The barcode and the code text are filled only when the profile has a member
                    // id.
                    profile.memberId?.let { memberId ->
                        activity?.apply {
                            val writer = Code128Writer()
                            // The matrix returned by encode sets the bitmap size in getBitmap, one
                            // pixel per matrix cell.
                            val barcodeMatrix = writer.encode(memberId, BarcodeFormat.CODE_128, 230.toDp(this), 60.toDp(this))
                            requireView().findViewById<ImageView>(R.id.card_bar_code).setImageBitmap(getBitmap(barcodeMatrix))
                        }
                        requireView().findViewById<TextView>(R.id.card_code).text = memberId
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.apply {
            // onPause repeats this check, so the user's brightness is restored in each case where
            // it was raised here.
            if (canWriteSettings()) {
                setMaxBright()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.apply {
            if (canWriteSettings()) {
                setUserBright()
            }
        }
    }

    /**
     * Builds the bitmap column by column, one pixel per cell: black for set cells and white for
     * clear ones. RGB_565 is enough because only two opaque colors are written. For example, a 460
     * by 120 matrix gives a 460 by 120 bitmap, with 55200 setPixel calls.
     */
    private fun getBitmap(bitMatrix: BitMatrix): Bitmap {
        val height = bitMatrix.height
        val width = bitMatrix.width
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        for (x in 0 until width) {
            for (y in 0 until height) {
                bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }
}
