package no.midatix.bikbok.login.model

import com.google.gson.annotations.SerializedName

/**
 * Reward counters.
 *
 *  @property total total number of rewards
 *  @property active number of active rewards
 *  @property used number of used rewards
 */
class Rewards {

    /**
     * Unlike active and used this is non-null; a missing key keeps 0.
     */
    @SerializedName("total")
    var total = 0

    @SerializedName("active")
    var active: Int? = 0

    @SerializedName("used")
    var used: Int? = 0
}
