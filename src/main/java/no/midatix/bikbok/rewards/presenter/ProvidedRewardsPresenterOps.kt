/*
 * Presenter operations for the view: load or cancel reward data, and get a reward or a newly bound
 * view by position.
 */
package no.midatix.bikbok.rewards.presenter

import android.view.View
import no.midatix.bikbok.rewards.model.Reward

interface ProvidedRewardsPresenterOps {

    val rewardsCount: Int

    fun fetchData()
    fun cancelRequest(): Unit?

    fun getRewardAt(position: Int): Reward?
    fun getCloneAt(position: Int): View?
}
