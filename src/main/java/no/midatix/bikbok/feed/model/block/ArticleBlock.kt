/*
 * Feed block that BlockFactory builds for both article and direct entries, holding a title, link
 * and image.
 */
package no.midatix.bikbok.feed.model.block

import com.google.gson.annotations.SerializedName

class ArticleBlock : FeedBlock() {

    @SerializedName("title")
    var title: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("image")
    var image: InternalBlolckImage? = null

}
