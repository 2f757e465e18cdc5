/*
 * Stand-in for the play-services location API, which no registry serves: it hands on to Android's
 * LocationManager.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient

object LocationServices {
    val API = Api()

    val FusedLocationApi = FusedLocationProviderApi()
}

class FusedLocationProviderApi internal constructor() {
    /**
     * The newest last known location of the enabled providers, or null when none has one.
     */
    fun getLastLocation(client: GoogleApiClient): Location? {
        val manager = client.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
    }
}
