/*
 * Feed block for a Spotify item, holding only its link and an image.
 */
package no.midatix.bikbok.feed.model.block

import com.google.gson.annotations.SerializedName

class SpotifyBlock : FeedBlock() {
    @SerializedName("url")
    var url: String? = null
    @SerializedName("image")
    var image: InternalBlolckImage? = null
}
