/*
 * Common base for the game feed blocks: Gson fills the shared feed title, feed image, game title
 * and points from the annotated keys, and each subclass adds its own items list.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import no.midatix.bikbok.feed.model.block.FeedBlock

abstract class FeedBlockGame : FeedBlock(), Serializable {

    @SerializedName("feed-title")
    var feedTitle: String? = null

    @SerializedName("feed-image")
    var feedImage: String? = null

    @SerializedName("game-title")
    var gameTitle: String? = null

    @SerializedName("points")
    var points: Int? = null

    companion object {
        val SERIALIZABLE = "FeedBlockGame.SERIALIZABLE"
    }
}
