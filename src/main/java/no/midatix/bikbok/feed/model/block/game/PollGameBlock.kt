/*
 * Poll game block; its lateinit items list must be set before anything reads it.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName

class PollGameBlock : FeedBlockGame() {
    @SerializedName("items")
    lateinit var items: List<PollGameBlockItem>
}
