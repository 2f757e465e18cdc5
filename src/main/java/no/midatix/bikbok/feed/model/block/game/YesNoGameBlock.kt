/*
 * Yes/no game block: a question plus the response text for each answer, all null until set.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName

class YesNoGameBlock : FeedBlockGame() {
    @SerializedName("question") var question: String? = null
    @SerializedName("yes-response") var yes: String? = null
    @SerializedName("no-response") var no: String? = null
}
