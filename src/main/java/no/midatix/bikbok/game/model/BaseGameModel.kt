/*
 * Builds the JSON bodies for game submissions and can post one to the backend's playGame endpoint,
 * using the presenter only to obtain a Context. Its registerGameActivity attaches no success
 * callback, so any reply is not passed back anywhere.
 */
package no.midatix.bikbok.game.model

import com.google.gson.JsonObject
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.game.presenter.RequiredBaseGamePresenterOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class BaseGameModel(private val presenter: RequiredBaseGamePresenterOps) : ProvidedBaseGameModelOps {

    override fun registerGameActivity(payload: JsonObject) {
        // Nothing is sent when the presenter has no Context; otherwise a new Backend and
        // CallExecution are created for each call.
        presenter.getApplicationContext()?.let{ context ->
            CallExecution<JsonApiContainer>(context)
            .call(Backend(context).api.playGame(payload))
            .execute()
        }
    }

    /**
     * With feedId "42" this yields {"feedItemId":"42","gameType":<gameType>}; a null feedId is
     * stored as a JSON null by Gson's addProperty.
     */
    override fun getGamePayload(gameType: String, feedId: String?): JsonObject {
        val content = JsonObject()
        content.addProperty("feedItemId", feedId)
        content.addProperty("gameType", gameType)

        return content
    }

    /**
     * Yields
     * {"feedItemId":feedId,"gameType":"poll-games","submission":{"productId":selectedProductId}},
     * with the chosen product nested under submission.
     */
    override fun getPollGamePayload(selectedProductId: String, feedId: String): JsonObject {
        val content = JsonObject()
        content.addProperty("feedItemId", feedId)
        content.addProperty("gameType", "poll-games")

        val submission = JsonObject()
        submission.addProperty("productId", selectedProductId)
        content.add("submission", submission)

        return content
    }

}
