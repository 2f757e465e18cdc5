/*
 * Match game block whose items list is nullable and starts as null.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName

class MatchGameBlock : FeedBlockGame() {
    @SerializedName("items")
    var items: List<MatchGameBlockItem>? = null
}
