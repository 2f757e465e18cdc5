/*
 * Gson-mapped opening-hours entry pairing a name with an hours string; Serializable.
 */
package no.midatix.bikbok.storefinder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class OpeningHour(
    @SerializedName("name") val name: String,
    @SerializedName("hours") val hours: String
) : Serializable
