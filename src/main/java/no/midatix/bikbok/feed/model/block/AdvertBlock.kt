/*
 * Feed block for an advert, filled by Gson from an item's attributes with a title, description,
 * link and image.
 */
package no.midatix.bikbok.feed.model.block

import com.google.gson.annotations.SerializedName

class AdvertBlock : FeedBlock() {
    @SerializedName("title")
    var title: String? = null
    @SerializedName("description")
    var description: String? = null
    @SerializedName("url")
    var url: String? = null
    @SerializedName("image")
    var image: InternalBlolckImage? = null
}
