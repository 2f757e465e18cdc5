/*
 * Product details nested in a ProductBlock, with a helper that picks which price to show.
 */
package no.midatix.bikbok.feed.model.block

import com.google.gson.annotations.SerializedName

import no.midatix.bikbok.feed.util.CurrencyFormatter

class ProductBlockVariant : FeedBlock() {
    @SerializedName("variant")
    var variant: String? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("price")
    var price: String? = null
    @SerializedName("offered-price")
    private var offeredPrice: String? = null
    @SerializedName("on-sale")
    private var onSale: Boolean? = null
    @SerializedName("description")
    var description: String? = null
    @SerializedName("url")
    var url: String? = null
    @SerializedName("images")
    var images: ProductBlockVariantImage? = null
    @SerializedName("liked")
    var liked: Boolean? = null

    /**
     * Formats offeredPrice when onSale is exactly true and price otherwise; e.g. onSale true with
     * offeredPrice "199.5" formats 199.5f. A null price string becomes 0f, while a non-numeric
     * string throws NumberFormatException from toFloat.
     */
    fun getProperPrice(): String {
        return if (onSale == true) CurrencyFormatter().formatPrice(offeredPrice?.toFloat() ?: 0f) else CurrencyFormatter().formatPrice(price?.toFloat() ?: 0f)
    }
}
