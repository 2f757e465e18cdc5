/*
 * Sits between a game screen and the model: payload building is handed to the model, while
 * registering an activity posts to playGame directly and reports the awarded points back to the
 * view. The view is held through a WeakReference, so each view call is skipped once the activity
 * has been collected. model is lateinit and must be assigned before either payload method is
 * called.
 */
package no.midatix.bikbok.game.presenter

import android.content.Context
import com.google.gson.JsonObject
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.game.model.ProvidedBaseGameModelOps
import no.midatix.bikbok.game.view.RequiredBaseGameViewOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import java.lang.ref.WeakReference

class BaseGamePresenter(private val view: WeakReference<RequiredBaseGameViewOps>) : ProvidedBaseGamePresenterOps, RequiredBaseGamePresenterOps {

    lateinit var model: ProvidedBaseGameModelOps

    private val POINT_AWARDED_JSON_METADATA = "points-awarded"

    override fun registerGameActivity(payload: JsonObject) {
        // The Context comes from the view, so no request is made once the view is gone.
        view.get()?.getApplicationContext()?.let { context ->
            CallExecution<JsonApiContainer>(context)
                    .call(Backend(context).api.playGame(payload))
                    .onSuccess{ container, _ -> onSuccessRegisterGame(container)  }
                    .execute()
        }
    }

    override fun getGamePayload(gameType: String, feedId: String?) : JsonObject = model.getGamePayload(gameType, feedId)

    override fun getPollGamePayload(selectedProductId: String, feedId: String): JsonObject = model.getPollGamePayload(selectedProductId, feedId)

    override fun getApplicationContext() : Context? = view.get()?.getApplicationContext()

    private fun onSuccessRegisterGame(response: JsonApiContainer?) {
        // Notify view of the points awarded, 0 when none are reported
        val points = response?.metaData?.get(POINT_AWARDED_JSON_METADATA)
        // metaData {"points-awarded": 5} notifies 5; a null response, a missing key or an explicit
        // JSON null all notify 0. asInt throws for a value Gson cannot read as a number.
        if (points != null && !points.isJsonNull) {
            view.get()?.onGameActivityRegistered(points.asInt)
        } else {
            view.get()?.onGameActivityRegistered(0)
        }

    }
}
