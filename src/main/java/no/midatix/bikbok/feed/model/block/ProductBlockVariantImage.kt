/*
 * Image set of a product variant: a list image, a main image and optional additional image URLs.
 */
package no.midatix.bikbok.feed.model.block

import com.google.gson.annotations.SerializedName

data class ProductBlockVariantImage(
    @SerializedName("list-image")
    var list: String?,
    @SerializedName("main-image")
    var main: String?,
    @SerializedName("additional-images")
    var additional: List<String>?
)
