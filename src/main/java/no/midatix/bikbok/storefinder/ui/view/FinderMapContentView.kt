/*
 * Shows stores as markers on a Google map. The constructor installs an info-window adapter, and
 * present() removes every marker and adds one per store. When the map shows a marker's window, the
 * adapter fills a single shared layout with that marker's title and snippet.
 */
package no.midatix.bikbok.storefinder.ui.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import no.midatix.bikbok.R
import no.midatix.bikbok.storefinder.model.Store

class FinderMapContentView(context: Context, private var mapView: MapView, private var map: GoogleMap): FinderContentView
{
    init
    {
        map.setInfoWindowAdapter(MapWindowAdapter(context))
    }

    override fun present(storeList: List<Store>)
    {
        // Clearing first means each call replaces the previous markers rather than adding to them;
        // an empty list leaves the map with no markers.
        map.clear()
        if(storeList.isNotEmpty())
        {
            storeList.forEach {
                // The snippet holds the address, a newline, then the zip code and city, and it is
                // shown in the window's subtitle view.
                val mo = MarkerOptions()
                        .title(it.name)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon))
                        .snippet(it.address + "\n" + it.zipCode + " " + it.city)
                        .position(LatLng(it.lat.toDouble(), it.lng.toDouble()))
                map.addMarker(mo)
            }
        }
    }

    override fun getView(): MapView
    {
        return mapView
    }

    inner class MapWindowAdapter(context: Context): GoogleMap.InfoWindowAdapter
    {
        // One view is inflated once and refilled for each marker, so every window reuses the same
        // view object.
        private var view: View = LayoutInflater.from(context).inflate(R.layout.view_store_finder_map_content, null)

        // getInfoWindow always returns a view, so the map never falls back to this method.
        override fun getInfoContents(marker: Marker?): View?
        {
            return null
        }

        override fun getInfoWindow(marker: Marker?): View?
        {
            view.findViewById<TextView>(R.id.title).text = marker?.title
            view.findViewById<TextView>(R.id.subtitle).text = marker?.snippet

            return view
        }
    }
}
