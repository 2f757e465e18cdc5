/*
 * Holds one product answer of a game block; SerializedName maps JSON keys such as "-id" onto these
 * nullable, mutable properties.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProductGameBlockItem(
        @SerializedName("-id") var id: String?,
        @SerializedName("answer-header") var header: String?,
        @SerializedName("answer-body") var body: String?,
        @SerializedName("product-variant") var variant: GameBlockItemVariant?
) : Serializable
