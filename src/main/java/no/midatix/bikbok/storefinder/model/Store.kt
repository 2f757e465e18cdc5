/*
 * Holds one store's details, including its OpeningHour list, and is Serializable along with that
 * list. It also builds a single search string from its name and location fields.
 */
package no.midatix.bikbok.storefinder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Store data class, mapped from JSON with Gson.
 */
data class Store(
    var id: String,
    @SerializedName("name") var name: String = "",
    @SerializedName("address") val address: String,
    @SerializedName("city") val city: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("url") val url: String,
    @SerializedName("zip-code") val zipCode: String,
    @SerializedName("lng") val lng: String,
    @SerializedName("lat") val lat: String,
    @SerializedName("opening-hours") val openingHours: List<OpeningHour>,
    @SerializedName("departments") val departments: List<String>,
    @SerializedName("country-code") val countryCode: String,
    @SerializedName("country-name") val countryName: String
) : Serializable {

    /**
     * Computed on each read by joining name, address, city and zipCode with single spaces: name
     * "A", address "B 1", city "C" and zip "0001" give "A B 1 C 0001".
     */
    val searchTag: String
        get() = "$name $address $city $zipCode"
}
