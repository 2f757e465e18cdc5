/*
 * Holds one JSON:API resource (type, optional id, raw attributes). toJsonObject round-trips it
 * through Gson to produce its JSON tree under the serialized names.
 */
package no.midatix.bikbok.services.retrofit.model

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class Data (
    @SerializedName("type")
    val type: String,
    @SerializedName("id")
    val id: String?,
    @SerializedName("attributes")
    val attributes: JsonObject
) {
    fun toJsonObject(): JsonObject {
        val gson = Gson()
        val json = gson.toJson(this)
        return gson.fromJson(json, JsonObject::class.java)
    }
}
