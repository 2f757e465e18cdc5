package no.midatix.bikbok.login.model

import com.google.gson.annotations.SerializedName

/**
 * The required fields that needs to be parsed for the authentication response.
 */
data class AuthenticationResponse(
        @SerializedName("access_token") val token: String,
        @SerializedName("token_type") val type: String,
        @SerializedName("expires_in") val expiresIn: Int,
        @SerializedName("refresh_token") val refreshToken: String
) {
    /**
     * String conversion yields only the bare access token, none of the other fields.
     */
    override fun toString(): String = token
}
