/*
 * Sits between a weakly held view and a model assigned afterwards, forwarding data requests to the
 * model and turning its rewards into inflated, bound views. On success every reward is rendered
 * through the delegate chosen for it, and the whole list goes to the view. Failure messages pass
 * straight through. Once the view has been collected, each view call is skipped.
 */
package no.midatix.bikbok.rewards.presenter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.util.ArrayList
import no.midatix.bikbok.rewards.model.ProvidedRewardsModelOps
import no.midatix.bikbok.rewards.model.Reward
import no.midatix.bikbok.rewards.view.RequiredRewardViewOps

class RewardsPresenter(private val view: WeakReference<RequiredRewardViewOps>): ProvidedRewardsPresenterOps, RequiredRewardsPresenterOps {

    /**
     * Must be assigned before any other member is used, or access throws.
     */
    lateinit var model: ProvidedRewardsModelOps

    override val rewardsCount: Int
        get() = model.rewardsCount

    private val rewardViews: MutableList<View> = ArrayList()

    override fun fetchData() {
        model.fetchData()
    }

    override fun cancelRequest(): Unit? {
        return model.cancelRequest()
    }

    override fun getRewardAt(position: Int): Reward? {
        return model.getRewardAtPosition(position)
    }

    override fun getCloneAt(position: Int): View? {
        val reward = model.getRewardAtPosition(position)
        return if (reward != null) {
            // Inflates a new view on every call rather than reusing one from rewardViews.
            view.get()?.getRewardContainer()?.let { getView(it, reward) }
        } else null
    }

    override val applicationContext: Context?
        get() = view.get()?.getApplicationContext()

    override fun onSuccessGetData() {
        // Rebuilt from scratch on each success so views from an earlier load never linger; if the
        // view is gone, the list stays empty.
        rewardViews.clear()
        model.rewards.forEach { reward ->
            view.get()?.getRewardContainer()?.let { container ->
                rewardViews.add(getView(container, reward))
            }
        }
        view.get()?.onSuccessGetData(rewardViews)
    }

    override fun onFail(message: String): Unit? {
        return view.get()?.onFail(message)
    }

    private fun getView(container: ViewGroup, reward: Reward): View {
        val delegate = DelegateFactory.getDelegate(reward)
        val view = delegate.createView(container)
        delegate.bindView(reward, view)
        return view
    }

}
