/*
 * Adds primitive-typed properties to a Gson JsonObject and returns that object for chaining.
 */
package no.midatix.bikbok.common.extensions

import com.google.gson.JsonObject

fun JsonObject.with(vararg data: Pair<String, Any>): JsonObject{
    for ((key,value) in data)
        // Any other type throws IllegalArgumentException, and a repeated key replaces the earlier
        // value.
        when(value){
            is Char    -> addProperty(key, value)
            is Boolean -> addProperty(key, value)
            is Number  -> addProperty(key, value)
            is String  -> addProperty(key, value)
            else       -> throw IllegalArgumentException("Invalid JSON property type: ${value::class.java.canonicalName}")
        }
    return this
}
