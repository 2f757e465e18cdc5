/*
 * Feed block for a video, read from the "video-url" key rather than "url", plus a title,
 * description and image.
 */
package no.midatix.bikbok.feed.model.block

import com.google.gson.annotations.SerializedName

class VideoBlock : FeedBlock() {
    @SerializedName("title")
    var title: String? = null
    @SerializedName("description")
    var description: String? = null
    @SerializedName("video-url")
    var videoUrl: String? = null
    @SerializedName("image")
    var image: InternalBlolckImage? = null
}
