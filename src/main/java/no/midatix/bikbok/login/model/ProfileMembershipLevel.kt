package no.midatix.bikbok.login.model

import com.google.gson.annotations.SerializedName

/**
 * Profile membership information
 *
 *  @param name name of the membership level
 *  @param levelId id of the membership level
 */
data class ProfileMembershipLevel (
        @SerializedName("name")
        var name: String?,

        @SerializedName("level-id")
        var levelId: Int?
)
