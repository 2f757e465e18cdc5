/*
 * One match game entry with an id read from the -id key, a name and an optional set of images.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MatchGameBlockItem(
        @SerializedName("-id") var id: String?,
        @SerializedName("images") var images: GameBlockItemImages?,
        @SerializedName("name") var name: String?
) : Serializable
