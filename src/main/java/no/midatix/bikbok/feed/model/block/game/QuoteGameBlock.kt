/*
 * Quote game block whose quote and items stay null when the JSON omits them.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName

class QuoteGameBlock : FeedBlockGame() {
    @SerializedName("quote") var quote: String? = null
    @SerializedName("items") var items: List<QuoteGameBlockItem>? = null
}
