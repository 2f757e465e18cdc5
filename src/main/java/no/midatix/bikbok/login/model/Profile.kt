package no.midatix.bikbok.login.model

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import no.midatix.bikbok.services.retrofit.model.Data

/**
 * The member's profile: the attributes of the profile document, stored locally by Memory. The id
 * is the document's id, set by the callers after parsing.
 */
class Profile {
    var id: String? = null

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("first-name")
    var firstName: String? = null

    @SerializedName("last-name")
    var lastName: String? = null

    @SerializedName("full-name")
    var fullName: String? = null

    /** ISO date-time, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' */
    @SerializedName("birthday")
    var birthday: String? = null

    /** "0" female, "1" male, anything else unspecified */
    @SerializedName("gender")
    var gender: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("street-address")
    var address: String? = null

    @SerializedName("zip-code")
    var zip: String? = null

    @SerializedName("city")
    var city: String? = null

    @SerializedName("push-notifications")
    var push: Boolean? = null

    @SerializedName("sms-subscriber")
    var smsNewsletter: Boolean? = null

    @SerializedName("email-subscriber")
    var emailNewsletter: Boolean? = null

    /** "true" or "false" */
    @SerializedName("active")
    var active: String? = null

    val isActive: Boolean
        get() = active == "true"

    /** Lower-case country code, e.g. "no" */
    @SerializedName("country")
    var country: String? = null

    @SerializedName("member-id")
    var memberId: String? = null

    @SerializedName("membership")
    var membership: ProfileMembership? = null

    @SerializedName("wallet")
    var wallet: Rewards? = null

    /**
     * The profile as the data of a profile document, for an update.
     */
    fun toJsonObject(): JsonObject? =
            Data("profiles", id, Gson().toJsonTree(this).asJsonObject).toJsonObject()
}

/**
 * The member's points and level.
 */
data class ProfileMembership(
        @SerializedName("points")
        var points: Int?,

        @SerializedName("level")
        var level: ProfileMembershipLevel?
)
