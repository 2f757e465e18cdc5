/*
 * Image reference used by several blocks: a URL and a ratio that defaults to 1.
 */
package no.midatix.bikbok.feed.model.block

import com.google.gson.annotations.SerializedName

data class InternalBlolckImage(
    @SerializedName("url")
    var url: String = "",
    @SerializedName("ratio")
    var ratio: Float = 1.0f
)
