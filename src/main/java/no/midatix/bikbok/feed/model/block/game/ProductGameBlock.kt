/*
 * Product game block; items is lateinit, so reading it before it is set throws.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName

class ProductGameBlock : FeedBlockGame() {
    @SerializedName("items")
    lateinit var items: List<ProductGameBlockItem>
}
