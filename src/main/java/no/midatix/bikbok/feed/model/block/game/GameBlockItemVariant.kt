/*
 * Product variant record that poll items refer to, read by Gson from the keys named in the
 * annotations.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only id, url and images are declared non-nullable; offered holds the offered-price value next to
 * price, and both are kept as strings.
 */
data class GameBlockItemVariant(
        @SerializedName("id") var id: String,
        @SerializedName("url") var url: String,
        @SerializedName("description") var description: String?,
        @SerializedName("variant") var variant: String?,
        @SerializedName("name") var name: String?,
        @SerializedName("price") var price: String?,
        @SerializedName("offered-price") var offered: String?,
        @SerializedName("images") var images: VariantImage
) : Serializable
