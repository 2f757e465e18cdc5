/*
 * Holds one reward as parsed from JSON attributes, with hyphenated key names mapped onto
 * properties, and lets it pass between Android components as a Parcelable. The secondary
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package no.midatix.bikbok.rewards.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import no.midatix.bikbok.common.extensions.readBoolean
import no.midatix.bikbok.common.extensions.writeBoolean

/**
 * id has no serialized name and is mutable so it can be assigned after Gson builds the object from
 * the attributes alone.
 */
data class Reward (
        var id: String?,
        @SerializedName("image-front") val imageFront: String?,
        @SerializedName("image-back") val imageBack: String?,
        @SerializedName("topbar-color") val topBarColor: String?,
        @SerializedName("code") val code: String?,
        @SerializedName("kind") private val kind: String?,
        @SerializedName("value") val value: Int?,
        @SerializedName("discount-code") val discountCode: String?,
        @SerializedName("expires-at") val expiresAt: String?,
        @SerializedName("expired") val expired: Boolean?,
        @SerializedName("used-at") var usedAt: String?,
        @SerializedName("used") val used: Boolean?,
        @SerializedName("valid-minutes") val validMinutes: Int?,
        @SerializedName("undo-seconds") val undoSeconds: Int?
) : Parcelable {

    companion object {

        /**
         * Same text as the serialized name of usedAt.
         */
        val USED_AT = "used-at"

        /**
         * Android looks up the creator through a static field, and JvmField exposes it as one
         * instead of a companion getter.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Reward> {
            override fun createFromParcel(parcel: Parcel): Reward {
                return Reward(parcel)
            }

            override fun newArray(size: Int): Array<Reward?> {
                return arrayOfNulls(size)
            }
        }

        val PARCELABLE = "Reward.PARCELABLE"

        val ID = "Reward.ID"

        /**
         * Used when a reward with no validMinutes or undoSeconds is written to a parcel.
         */
        val DEFAULT_VALID_MINUTES = 20
        val DEFAULT_UNDO_SECOND = 30
    }

    /**
     * readInt and readBoolean never yield null, so after a round trip every nullable Int and
     * Boolean holds a concrete value.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readBoolean(),
            parcel.readString(),
            parcel.readBoolean(),
            parcel.readInt(),
            parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(imageFront)
        parcel.writeString(imageBack)
        parcel.writeString(topBarColor)
        parcel.writeString(code)
        parcel.writeString(kind)
        // A null value is written as 0 and reads back as 0, not null; a null validMinutes or
        // undoSeconds is written as its default.
        parcel.writeInt(value ?: 0)
        parcel.writeString(discountCode)
        parcel.writeString(expiresAt)
        // A null expired or used flag is written as false, so it reads back as false rather than
        // null.
        parcel.writeBoolean(expired == true)
        parcel.writeString(usedAt)
        parcel.writeBoolean(used == true)
        parcel.writeInt(validMinutes ?: DEFAULT_VALID_MINUTES)
        parcel.writeInt(undoSeconds ?: DEFAULT_UNDO_SECOND)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

}
