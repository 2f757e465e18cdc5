/*
 * Booleans are stored as ints: true is 1, while false and null are 0, so null reads back as false.
 */
package no.midatix.bikbok.common.extensions

import android.os.Parcel

fun Parcel.readBoolean(): Boolean{
    return readInt() == 1
}

fun Parcel.writeBoolean(b: Boolean?) {
    writeInt(if(b == true) 1 else 0)
}
