/*
 * One answer option of a quote game, filled from the JSON keys named by SerializedName.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class QuoteGameBlockItem(
        @SerializedName("-id") var id: String?,
        @SerializedName("name") var name: String?,
        @SerializedName("answer-header") var answerHeader: String?,
        @SerializedName("answer-body") var answerBody: String?,
        @SerializedName("correct") var correct: Boolean?,
        @SerializedName("images") var images: GameBlockItemImages?
) : Serializable
