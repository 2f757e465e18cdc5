/*
 * Loads rewards from the backend, rebuilds the list from each response item's id and attributes,
 * stores the list locally and then notifies the presenter. fetchData starts the call, and its
 * success or failure callback reports back to the presenter, while cancelRequest stops a pending
 * call.
 */
package no.midatix.bikbok.rewards.model

import android.content.Context

import com.google.gson.Gson

import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.rewards.presenter.RequiredRewardsPresenterOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.memoryorm.Memory

class RewardsModel(private val presenter: RequiredRewardsPresenterOps) : ProvidedRewardsModelOps {

    private var execution: CallExecution<JsonApiContainer>? = null

    override val rewards: MutableList<Reward> = ArrayList()

    override fun fetchData() {
        // No request is made when the presenter has no context.
        presenter.applicationContext?.let { context ->
            execution =  CallExecution<JsonApiContainer>(context)
                    .call(Backend(context).api.getRewards())
                    .onSuccess { response, _ -> onSuccessGetRewards(response, context) }
                    .onFailure { message, _ -> presenter.onFail(message) }
                    .execute()
        }
    }

    override fun cancelRequest() = execution?.cancel()

    /**
     * position must lie within 0 until rewardsCount, or the list throws.
     */
    override fun getRewardAtPosition(position: Int) = rewards[position]

    private fun onSuccessGetRewards(response: JsonApiContainer?, context: Context) {

        // Cleared first so a repeated fetch replaces the list instead of appending to it, and a
        // null response leaves it empty.
        rewards.clear()

        response?.arrayOfData?.forEach{
            val (_, id, attributes) = it
            val reward = Gson().fromJson(attributes, Reward::class.java)
            reward.id = id
            rewards.add(reward)
        }

        val memory = Memory(context)
        // The stored table is emptied before saving so that it matches the current list.
        memory.emptyTable(Reward::class.java.simpleName, null)
        memory.save(rewards)

        presenter.onSuccessGetData()
    }
}
