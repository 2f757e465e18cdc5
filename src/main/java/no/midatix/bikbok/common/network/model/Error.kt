/*
 * Holds an error response's name and description, read by Gson from the JSON fields "error" and
 * "error_description".
 */
package no.midatix.bikbok.common.network.model

import com.google.gson.annotations.SerializedName

data class Error(

        @SerializedName("error")
        val name : String,

        @SerializedName("error_description")
        val description : String
)
