/*
 * Actions on a coupon that the reward fragment calls on its host activity.
 */
package no.midatix.bikbok.rewards.view.activation

interface CouponManager {

    fun flipCoupon()

    fun updateCoupon()

    fun deleteCoupon()

    fun closeCoupon()

    fun notifyFlipAnimationIsDone()

}
