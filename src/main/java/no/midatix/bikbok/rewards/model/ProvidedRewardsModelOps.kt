/*
 * Contract for a model that loads rewards into a shared list, cancels loading and returns them by
 * position.
 */
package no.midatix.bikbok.rewards.model

interface ProvidedRewardsModelOps {

    val rewards: MutableList<Reward>

    val rewardsCount: Int
        get() = rewards.size

    fun fetchData()

    fun cancelRequest(): Unit?

    fun getRewardAtPosition(position: Int): Reward?
}
