/*
 * Stand-in for the play-services maps model classes, which no registry serves: plain values.
 */
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

/**
 * A marker icon, kept as its drawable resource.
 */
class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}

class Marker internal constructor(
        val position: LatLng,
        val title: String?,
        val snippet: String?,
        val icon: BitmapDescriptor?
)

class MarkerOptions {
    internal lateinit var position: LatLng
    internal var title: String? = null
    internal var snippet: String? = null
    internal var icon: BitmapDescriptor? = null

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun title(title: String?): MarkerOptions = apply { this.title = title }

    fun snippet(snippet: String?): MarkerOptions = apply { this.snippet = snippet }

    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
}
