/*
 * Feed block for a single product, wrapping the nested product variant that carries its price and
 * images.
 */
package no.midatix.bikbok.feed.model.block

import com.google.gson.annotations.SerializedName

class ProductBlock : FeedBlock() {

    companion object {
        val IMAGE_RATIO = .75f
        val FILL_VARIANT = "fill_variant"
    }

    @SerializedName("product-variant")
    var variant: ProductBlockVariant? = null

    @SerializedName("title")
    var title: String? = null
}
