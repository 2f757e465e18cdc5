/*
 * Describes one membership level that Gson fills from hyphenated JSON keys, plus shared constants
 * for level ids, names and point thresholds; MembershipModel keeps only cards whose levelId is at
 * least the user's level.
 */
package no.midatix.bikbok.membership.model

import com.google.gson.annotations.SerializedName

data class MembershipCard (

        @SerializedName("level-id")
        var levelId : Int,

        @SerializedName("name")
        var name : String,

        @SerializedName("min-points")
        var minPoints : Int,

        @SerializedName("benefits")
        var benefits : List<String>
) {
    companion object {
        const val NAME = "MembershipCard.NAME"

        /**
         * The ids rise with the level, so a numeric comparison orders cards.
         */
        const val LEVEL_ID_SILVER = 2
        const val LEVEL_ID_GOLD   = 3
        const val LEVEL_ID_BLACK  = 4

        const val LEVEL_BASIC  = "Basic"
        const val LEVEL_SILVER = "Silver"
        const val LEVEL_GOLD   = "Gold"
        const val LEVEL_BLACK  = "Black"

        /**
         * The thresholds rise in the same order as the level ids.
         */
        const val MIN_POINTS_SILVER = 500
        const val MIN_POINTS_GOLD   = 5000
        const val MIN_POINTS_BLACK  = 10000
    }
}
