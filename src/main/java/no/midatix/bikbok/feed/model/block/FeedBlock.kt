/*
 * Base of every feed block, holding the metadata fields that Gson fills for each subclass.
 */
package no.midatix.bikbok.feed.model.block

import com.google.gson.annotations.SerializedName

import java.io.Serializable

abstract class FeedBlock() : Serializable {
    @SerializedName("id")
    var id: String? = null
    @SerializedName("type")
    var type: String? = null
    @SerializedName("created-at")
    var created: String? = null
    @SerializedName("updated-at")
    var updated: String? = null
    @SerializedName("publish-at")
    var published: String? = null
    @SerializedName("global_color")
    var globalColor: String? = null

    /**
     * Stays true when the key is absent, because Gson builds blocks through their no-argument
     * constructors.
     */
    @SerializedName("hasSeparator")
    var hasSeparator = true
}
