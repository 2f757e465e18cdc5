/*
 * Picks the rendering delegate for a reward from its expired flag.
 */
package no.midatix.bikbok.rewards.presenter

import no.midatix.bikbok.rewards.model.Reward
import no.midatix.bikbok.rewards.presenter.delegate.RewardDelegate
import no.midatix.bikbok.rewards.presenter.delegate.RewardExpiredDelegate
import no.midatix.bikbok.rewards.presenter.delegate.RewardNonExpiredDelegate

object DelegateFactory {

    fun getDelegate(reward: Reward): RewardDelegate {
        // Only true selects the expired delegate; false and null both give the non-expired one.
        return if (reward.expired == true) RewardExpiredDelegate else RewardNonExpiredDelegate
    }

}
