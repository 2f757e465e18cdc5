/*
 * Fetches the rewards from the backend, keeps the first one as a Reward, and opens
 * FirstRewardActivity with it when the button is tapped. getFirstReward sets the loading flag and
 * starts the call; onSuccessGetRewards or onFail then clear the flag and hide the progress bar. On
 * success the front image is prefetched so the next screen can load it from Picasso's cache.
 */
package no.midatix.bikbok.rewards.view.first

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.google.gson.Gson
import com.squareup.picasso.Picasso

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.withExtras
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.rewards.model.Reward
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.Data
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class RedeemRewardActivity : CustomFontActivity() {

    private var execution: CallExecution<JsonApiContainer>? = null
    /**
     * True from the start of the request until success or failure; while it is set, button taps
     * are ignored.
     */
    private var loading: Boolean = false
    private var reward: Reward? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_redeem_reward)
        getFirstReward()

        findViewById<Button>(R.id.rewards_first_button).setOnClickListener {
            reward?.let {
                if (loading) return@setOnClickListener

                val intent: Intent = Intent(this, FirstRewardActivity::class.java).withExtras(
                    Reward.PARCELABLE to it
                )
                // NO_HISTORY drops FirstRewardActivity from the back stack once the user leaves
                // it, so Back never returns to it.
                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                startActivity(
                    intent

                )
            }
        }
    }

    private fun getFirstReward() {
        loading = true
        findViewById<ProgressBar>(R.id.redeem_reward_progress).visibility = ProgressBar.VISIBLE
        execution =
            CallExecution<JsonApiContainer>(this).call(Backend(this).api.getRewards()).onSuccess { container, _ ->
                onSuccessGetRewards(
                    container
                )
            }.onFailure { s: String, _ ->
                onFail(
                    s
                )
            }.execute()
    }

    private fun onSuccessGetRewards(container: JsonApiContainer?) {
        loading = false
        findViewById<ProgressBar>(R.id.redeem_reward_progress).visibility = ProgressBar.GONE

        val data: List<Data>? = container?.arrayOfData
        // A missing or empty list opens the main container, but the method goes on and reward
        // stays null, so the button then does nothing.
        if(data.isNullOrEmpty())
            startActivity(
                Intent(this, MainContainerActivity::class.java)
            )

        // Only the first entry's attributes become the Reward; its id sits outside attributes and
        // is copied in below.
        reward = Gson().fromJson(
            data?.firstOrNull()?.attributes, Reward::class.java
        )

        reward?.let {
            it.id =  data?.first()?.id
            it.imageFront?.let { imageUrl ->
                if (imageUrl.isEmpty()) return@let
                // fetch() downloads into Picasso's cache without a target, so the later load of
                // the same URL in FirstRewardActivity can be served from the cache.
                Picasso.with(this)
                    .load(imageUrl)
                    .fetch()
            }
        }


    }

    private fun onFail(message: String) {
        loading = false
        // View changes are posted to the UI thread here, unlike on the success path.
        runOnUiThread {
            findViewById<ProgressBar>(R.id.redeem_reward_progress).visibility = ProgressBar.GONE
            Snackbar.make(findViewById<RelativeLayout>(R.id.redeem_reward_root), message, Snackbar.LENGTH_SHORT).show()
        }

    }
}
