/*
 * Drives the store finder inside MainContainerActivity. openStores can fake a granted coarse
 * location at 59.91, 10.75, then opens drawer row 6 and captures the GoogleMap through mapOf. tap,
 * rows, search and calls then act on the finder's toolbar, list, search field and started intents.
 * main, finder and map are set only by openStores, so every test calls it first, directly or
 * through openDetail. The tests cover the four stores as markers and as a list under an "All
 * stores" header, search, Norwegian-locale ordering, denied location, the store detail and the
 * phone-permission flow.
 */
package no.midatix.bikbok.storefinder

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.openRow
import no.midatix.bikbok.storefinder.model.Store
import no.midatix.bikbok.storefinder.ui.activity.DetailStoreActivity
import no.midatix.bikbok.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class StoreFinderTest : AppTest() {

    /**
     * Set only in openStores; as lateinit fields, reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainContainerActivity
    private lateinit var finder: View
    private lateinit var map: GoogleMap

    /** Opens the store finder from the drawer, with the device at a known place when [located]. */
    private fun openStores(located: Boolean = true) {
        if (located) {
            // Granting the permission up front means the app meets no denial.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            val manager = shadowOf(app.getSystemService(LocationManager::class.java))
            manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            // The location comes from the network provider's last known fix.
            manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                    Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 59.91; longitude = 10.75; time = 1 })
        }
        main = startSignedIn()
        // Row 6 of the drawer opens the finder; view!! needs the fragment's view to exist already.
        finder = openRow(main, 6).view!!
        // Passes the map view's getMapAsync as a bound reference, so mapOf can catch the map it
        // delivers.
        map = mapOf(finder.findViewById<MapView>(R.id.map_view)::getMapAsync)
        // A user sees the map with its markers first.
        if (located) waitUntil { map.markers.size == 4 && map.camera != null }
    }

    /** Taps the toolbar's menu item [id] once the app shows it. */
    private fun tap(id: Int) {
        val menu = finder.findViewById<Toolbar>(R.id.toolbar).menu
        // Comparing with true also covers an item that is not in the menu yet, since findItem then
        // gives null.
        waitUntil { menu.findItem(id)?.isVisible == true }
        menu.performIdentifierAction(id, 0)
    }

    /** The rows of the store list as shown: the header's text, then each store's name. */
    private fun rows(): List<String> {
        val list = finder.findViewById<ListView>(R.id.list_view)
        // Each row is built without a recycled view, and its first text is taken, which for the
        // header is "All stores".
        return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)).first() }
    }

    /** The numbers the app has dialled since last asked (ACTION_CALL on tel: addresses). */
    private fun calls() = generateSequence { nextStarted() }.filter { it.action == Intent.ACTION_CALL && it.data!!.scheme == "tel" }
            .map { it.data!!.schemeSpecificPart }.toList()

    /** Opens the store list and taps the row at [position]; gives the detail it opens. */
    private fun openDetail(position: Int): DetailStoreActivity {
        openStores()
        tap(R.id.menu_list)
        // Five rows are the header plus four stores; positions count the header, so in the default
        // order 1 is Bergen Torget and 3 is Oslo Sentrum.
        waitUntil { rows().size == 5 }
        finder.findViewById<ListView>(R.id.list_view).performItemClick(null, position, 0)
        return open(DetailStoreActivity::class.java)
    }

    private fun search(text: String) = finder.findViewById<EditText>(R.id.search_view).setText(text)

    /**
     * Shares its name with Kotlin's mapOf but takes a getMapAsync reference; it hands over a
     * callback that records the map, and the wait covers delivery after the call returns, which
     * map!! relies on.
     */
    private fun mapOf(ready: (OnMapReadyCallback) -> Unit): GoogleMap {
        var map: GoogleMap? = null
        ready(object : OnMapReadyCallback {
            override fun onMapReady(m: GoogleMap) { map = m }
        })
        waitUntil { map != null }
        return map!!
    }

    @Test
    fun storesShowOnTheMapAndAsASearchableList() {
        openStores()
        // Markers come in name order, matching SORTED.
        assertEquals(SORTED, map.markers.map { it.title })
        // The camera centres on the faked location.
        assertEquals(LatLng(59.91, 10.75), map.camera!!.target)
        // Marker 2 in name order is Oslo Sentrum; its info window should start DetailStoreActivity
        // with that Store as a serializable extra.
        map.infoWindowClickListener!!.onInfoWindowClick(map.markers[2])
        assertEquals("Oslo Sentrum", (nextStarted()!!.getSerializableExtra(DetailStoreActivity.STORE) as Store).name)

        tap(R.id.menu_list)
        val list = finder.findViewById<ListView>(R.id.list_view)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(listOf("All stores") + SORTED, rows())
        // Clicking the header row starts nothing.
        list.performItemClick(null, 0, 0)
        assertNull(nextStarted())
        // Lower-case "bergen" finds Bergen Torget, so matching ignores case.
        search("bergen")
        assertEquals(listOf("All stores", "Bergen Torget"), rows())
        finder.findViewById<View>(R.id.clear_search).performClick()
        assertEquals(listOf("All stores") + SORTED, rows())
    }

    @Test
    fun countryStoresComeFirstAndSearchMatchesAddressCityAndZip() {
        val locale = Locale.getDefault()
        // Under a Norwegian locale, Norwegian stores (Bergen, Oslo) come before the rest; the
        // finally block restores the locale so other tests keep the default.
        Locale.setDefault(Locale("nb", "NO"))
        try {
            openStores()
            tap(R.id.menu_list)
            waitUntil { rows().size == 5 }
            assertEquals(listOf("All stores", "Bergen Torget", "Oslo Sentrum", "Helsinki Keskusta", "Stockholm City"), rows())
            // drop(1) removes the header; upper-case "GAT" matches addresses such as Oslo's "Karl
            // Johans gate" and leaves Helsinki out.
            search("GAT")
            assertEquals(listOf("Bergen Torget", "Oslo Sentrum", "Stockholm City"), rows().drop(1))
            search("helsinki")
            assertEquals(listOf("Helsinki Keskusta"), rows().drop(1))
            // "0154" is Oslo's postcode, as the detail shows in "0154 Oslo".
            search("0154")
            assertEquals(listOf("Oslo Sentrum"), rows().drop(1))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun deniedLocationLeavesAnEmptyMap() {
        openStores(located = false)
        val request = shadowOf(main).lastRequestedPermission
        // The denial is fed back as the result of the request the finder made.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        tap(R.id.menu_list)
        waitUntil { rows().size == 5 }
        tap(R.id.menu_map)
        assertEquals(View.VISIBLE, finder.findViewById<View>(R.id.map_view).visibility)
        // Without a location the map has no markers, while the list still shows all four stores in
        // name order.
        assertEquals(0, map.markers.size)
        tap(R.id.menu_list)
        assertEquals(listOf("All stores") + SORTED, rows())
    }

    @Test
    fun storeDetailShowsHoursMapAndCalls() {
        val detail = openDetail(3)
        // Texts under the store name's parent, in order: name, address, postcode and city, phone,
        // hours per day group, then departments.
        assertEquals(listOf("Oslo Sentrum", "Karl Johans gate 10", "0154 Oslo", "+47 22 00 00 01",
                "Opening hours", "Monday-Friday", "10-20", "Saturday", "10-18", "Sunday", "Closed",
                "Departments", "Women", "Accessories"), texts(detail.findViewById<View>(R.id.store_name).parent as View))
        // The detail's map is a framework MapFragment found by R.id.map.
        val map = mapOf((detail.fragmentManager.findFragmentById(R.id.map) as MapFragment)::getMapAsync)
        waitUntil { map.markers.isNotEmpty() }
        // There is exactly one marker, at the store's position, and the camera is centred on it.
        assertEquals(listOf(LatLng(59.9127, 10.7461)), map.markers.map { it.position })
        assertEquals(LatLng(59.9127, 10.7461), map.camera!!.target)

        // With CALL_PHONE already granted, tapping call dials at once.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        detail.findViewById<View>(R.id.call_store).performClick()
        // The dialled number is the shown phone text, spaces included.
        assertEquals(listOf("+47 22 00 00 01"), calls())
    }

    @Test
    fun callWaitsForThePhonePermission() {
        val detail = openDetail(1)
        // Without the permission nothing is dialled, and CALL_PHONE is requested instead.
        detail.findViewById<View>(R.id.call_store).performClick()
        assertEquals(emptyList<String>(), calls())
        val request = shadowOf(detail).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(emptyList<String>(), calls())
        // A denial dials nothing; a later grant for the same request dials Bergen's number, so the
        // call is made from the permission result.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("+47 55 00 00 02"), calls())
    }

    companion object {
        /**
         * The four store names in plain alphabetical order, which is how the map and list show
         * them in the default locale.
         */
        val SORTED = listOf("Bergen Torget", "Helsinki Keskusta", "Oslo Sentrum", "Stockholm City")
    }
}
