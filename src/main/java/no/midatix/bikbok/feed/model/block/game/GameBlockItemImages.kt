/*
 * Holds three optional image strings for one game item; Gson maps the hyphenated JSON keys onto
 * them, and each one defaults to null.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GameBlockItemImages(
        @SerializedName("full-image")
        var full: String? = null,
        @SerializedName("clothes-image")
        var clothes: String? = null,
        @SerializedName("face-image")
        var face: String? = null
) : Serializable
