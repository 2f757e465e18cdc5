/*
 * createView makes a view under a parent, then bindView fills it with a reward's data.
 */
package no.midatix.bikbok.rewards.presenter.delegate

import android.view.View
import android.view.ViewGroup
import no.midatix.bikbok.rewards.model.Reward

interface RewardDelegate {

    fun createView(parent: ViewGroup): View
    fun bindView(reward: Reward, view: View)
}
