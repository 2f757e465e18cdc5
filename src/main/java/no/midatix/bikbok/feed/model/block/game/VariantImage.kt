/*
 * Holds a variant's list and main image strings, both read-only and nullable.
 */
package no.midatix.bikbok.feed.model.block.game

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VariantImage(
        @SerializedName("list-image") val list: String?,
        @SerializedName("main-image") val main: String?
) : Serializable
