/*
 * Model contract: builds game and poll request bodies and can send a game-activity request.
 */
package no.midatix.bikbok.game.model

import com.google.gson.JsonObject

interface ProvidedBaseGameModelOps {
    fun registerGameActivity(payload: JsonObject)

    fun getGamePayload(gameType: String, feedId: String?): JsonObject

    fun getPollGamePayload(selectedProductId: String, feedId: String): JsonObject

}
