/*
 * One poll option that pairs an optional product variant with the answered-percent integer, which
 * is stored as percent and may be null.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PollGameBlockItem(
        @SerializedName("-id") var id: String?,
        @SerializedName("answered-percent") var percent: Int?,
        @SerializedName("product-variant") var variant: GameBlockItemVariant?
) : Serializable
