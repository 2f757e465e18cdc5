/*
 * One memory game entry with a nullable id, image string and title, each read by Gson from its
 * annotated key.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MemoryGameBlockItem(
        @SerializedName("-id") var id: String?,
        @SerializedName("image") var image: String?,
        @SerializedName("title") var title: String?
) : Serializable
