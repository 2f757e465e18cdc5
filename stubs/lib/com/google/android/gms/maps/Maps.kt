/*
 * Stand-in for the play-services maps library, which no registry serves: nothing is drawn; a map
 * keeps the markers and camera the app sets and is handed over on the main thread.
 */
package com.google.android.gms.maps

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class GoogleMap internal constructor() {
    private val addedMarkers = ArrayList<Marker>()

    /** The markers added since the last clear(), in order. */
    val markers: List<Marker> get() = addedMarkers

    /** The last camera move. */
    var camera: CameraUpdate? = null
        private set

    var isMyLocationEnabled = false

    var infoWindowClickListener: OnInfoWindowClickListener? = null
        private set

    var infoWindowAdapter: InfoWindowAdapter? = null
        private set

    fun addMarker(options: MarkerOptions): Marker =
            Marker(options.position, options.title, options.snippet, options.icon).also { addedMarkers.add(it) }

    fun clear() {
        addedMarkers.clear()
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        infoWindowClickListener = listener
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker?)
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker?): View?

        fun getInfoContents(marker: Marker?): View?
    }

    /** Hands this map to callback on the main thread. */
    internal fun handTo(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(this) }
    }
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}

/**
 * A map view; the host's lifecycle calls are accepted and need nothing here.
 */
class MapView : FrameLayout {
    private val map = GoogleMap()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun getMapAsync(callback: OnMapReadyCallback) {
        map.handTo(callback)
    }

    fun onCreate(savedInstanceState: Bundle?) {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun onDestroy() {
    }

    fun onLowMemory() {
    }

    fun onSaveInstanceState(outState: Bundle?) {
    }
}

/**
 * A map in a (framework) fragment.
 */
class MapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        map.handTo(callback)
    }
}
