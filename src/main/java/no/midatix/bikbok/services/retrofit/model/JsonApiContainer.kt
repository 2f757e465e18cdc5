package no.midatix.bikbok.services.retrofit.model

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Container for a JSON:API document with its "data" and "meta" members.
 */
data class JsonApiContainer(
    @SerializedName("data")
	private val json: JsonElement,
	@SerializedName("meta")
	val metaData: JsonObject
) {
    /**
     * Simple method for returning a single data instance
     */
	val data: Data
		get() = Gson().fromJson(json, Data::class.java)
	
	/**
	 * Simple method for returning a array data instance
	 */
	val arrayOfData: List<Data>?
		get() {
			// The anonymous subclass keeps the List<Data> element type, which would otherwise be
			// erased, so Gson builds Data items.
			val type = object : TypeToken<List<Data>>() {}.type
			// Parsed again on each access. If "data" is an object, Gson throws.
			return Gson().fromJson(json, type)
		}
}
