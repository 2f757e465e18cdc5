/*
 * Memory game block; reading items before it has been set throws
 * UninitializedPropertyAccessException.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName

class MemoryGameBlock : FeedBlockGame() {
    @SerializedName("items")
    lateinit var items: List<MemoryGameBlockItem>
}
