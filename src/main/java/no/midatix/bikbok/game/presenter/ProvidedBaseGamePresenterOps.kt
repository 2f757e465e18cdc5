/*
 * Calls a game activity makes on its presenter: build request bodies and register game activity.
 */
package no.midatix.bikbok.game.presenter

import com.google.gson.JsonObject

interface ProvidedBaseGamePresenterOps {
    fun registerGameActivity(payload: JsonObject)

    fun getGamePayload(gameType: String, feedId: String?): JsonObject

    fun getPollGamePayload(selectedProductId: String, feedId: String): JsonObject
}
