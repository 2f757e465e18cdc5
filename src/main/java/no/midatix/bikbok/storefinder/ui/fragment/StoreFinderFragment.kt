/*
 * Shows stores either on a map or in a list, with a search field that filters them, and hands
 * whichever display is active to a StoreFinderPresenter. Views are bound in onViewCreated, and the
 * location permission is checked there. Once permission is granted, the map loads asynchronously,
 * and onMapReady wraps it in a map container, starts the presenter on it and connects the location
 * client. onConnected then centres the camera on the last known position. The isListModeEnabled
 * flag is shared by the tab handlers and the options menu, which decides which toggle item is
 * visible.
 */
package no.midatix.bikbok.storefinder.ui.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.util.Locale
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.readPreference
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.storefinder.model.Store
import no.midatix.bikbok.storefinder.presenter.StoreFinderPresenter
import no.midatix.bikbok.storefinder.ui.activity.DetailStoreActivity
import no.midatix.bikbok.storefinder.ui.view.FinderListContentView
import no.midatix.bikbok.storefinder.ui.view.FinderMapContentView

/**
 * The fragment itself is registered as the map-ready callback, the location client's connection
 * callback and the marker info-window listener.
 */
class StoreFinderFragment : Fragment(), OnMapReadyCallback,
    GoogleApiClient.ConnectionCallbacks, GoogleMap.OnInfoWindowClickListener {

  private lateinit var presenter: StoreFinderPresenter
  private lateinit var listView: ListView
  private lateinit var mapView: MapView
  private lateinit var googleApi: GoogleApiClient
  private lateinit var searchView: EditText
  private lateinit var viewListContainer: FinderListContentView
  /**
   * Stays null until onMapReady runs, so it is still null when location was never granted.
   */
  private var viewMapContainer: FinderMapContentView? = null
  /**
   * Starts false, so the screen opens in map mode. The tab handlers check it so that a repeated
   * click does not restart presenting.
   */
  private var isListModeEnabled: Boolean = false

  private lateinit var googleMap: GoogleMap
  /**
   * Assigned only when the location client reports a cached last location.
   */
  private lateinit var userPosition: LatLng
  /**
   * Matched in onRequestPermissionsResult to recognise the answer to this fragment's own request.
   */
  private val PERMISSION_REQUEST = 1

  override fun onCreateView(
      inflater: LayoutInflater?,
      container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    val view = inflater?.inflate(R.layout.fragment_store_finder, container, false)
    // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
    // fragment.
    setHasOptionsMenu(true)
    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setToolbar()
    // Uses the stored "country" preference, falling back to the device locale's country code.
    val country = activity.readPreference {
      it.getString("country", Locale.getDefault().country)
    }
    // listView is already bound here because the fragment lifecycle calls onViewCreated before
    // onActivityCreated.
    viewListContainer = FinderListContentView(activity!!, listView)
    // The presenter starts with the list container as its view; onMapReady later swaps in the map
    // container.
    presenter = StoreFinderPresenter(activity!!.applicationContext, country, viewListContainer)
    searchView.addTextChangedListener(object : TextWatcher {
      // Every edit re-runs the search. A non-empty query forces list mode and refreshes the menu,
      // and the clear button is visible only while there is text.
      override fun onTextChanged(query: CharSequence, start: Int, before: Int, count: Int) {
        presenter.applySearch(query.toString())
        if (query.isEmpty()) {
          view!!.findViewById<ImageView>(R.id.clear_search).visibility = View.GONE
        } else {
          onListTabClick()
          activity!!.invalidateOptionsMenu()
          view!!.findViewById<ImageView>(R.id.clear_search).visibility = View.VISIBLE
        }
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

      override fun afterTextChanged(s: Editable) {}
    })
    view!!.findViewById<ImageView>(R.id.clear_search).setOnClickListener {
      // Setting empty text fires onTextChanged, which applies the empty query and hides the clear
      // button; the list mode is kept.
      searchView.setText("")
    }
  }

  override fun onPrepareOptionsMenu(menu: Menu) {
    // Exactly one toggle is shown: the map item in list mode and the list item in map mode.
    menu.findItem(R.id.menu_list).isVisible = !isListModeEnabled
    menu.findItem(R.id.menu_map).isVisible = isListModeEnabled
    super.onPrepareOptionsMenu(menu)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    inflater.inflate(R.menu.store_finder_menu, menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return if (item.itemId == R.id.menu_list) {
      onListTabClick()
      // Invalidating the menu makes onPrepareOptionsMenu swap the visible toggle after the mode
      // change.
      activity!!.invalidateOptionsMenu()
      true
    } else if (item.itemId == R.id.menu_map) {
      onMapTabClick()
      activity!!.invalidateOptionsMenu()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    mapView = view.findViewById(R.id.map_view)
    listView = view.findViewById(R.id.list_view)
    searchView = view.findViewById(R.id.search_view)
    val inflater = LayoutInflater.from(activity!!.applicationContext)
    // The header takes position 0, ahead of every store row.
    listView.addHeaderView(
        inflater.inflate(R.layout.view_store_finder_list_header, null, false))
    // MapView needs the host's lifecycle forwarded by hand; the other calls follow in onResume,
    // onPause, onSaveInstanceState, onLowMemory and onDestroy.
    mapView.onCreate(savedInstanceState)
    // Used only to read the fused last location. It is connected from onMapReady and disconnected
    // in onStop.
    googleApi = GoogleApiClient.Builder(activity!!)
        .addConnectionCallbacks(this)
        .addApi(LocationServices.API)
        .build()
    listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, _, position, _ ->
      // The header row holds no store and opens nothing.
      val store = adapterView.getItemAtPosition(position) as? Store ?: return@OnItemClickListener
      val intent = Intent(activity, DetailStoreActivity::class.java)
      intent.putExtra(DetailStoreActivity.STORE, store)
      startActivity(intent)
    }
    // Runtime permission requests exist only from Android M. Below that, the permission is granted
    // at install, so the analytics flag is sent as true directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val permissionCheck = ContextCompat.checkSelfPermission(
          activity!!,
          Manifest.permission.ACCESS_COARSE_LOCATION)
      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
        MixPanelManager(activity!!.applicationContext).setLocationInfo(permissionCheck == PackageManager.PERMISSION_GRANTED)
        continueAfterPermission()
      } else {
        // The fragment's requestPermissions delivers the answer to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            PERMISSION_REQUEST)
      }
    } else {
      MixPanelManager(activity!!.applicationContext).setLocationInfo(true)
      continueAfterPermission()
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (requestCode == PERMISSION_REQUEST) {
      // An empty result, as from an interrupted request, counts as a denial. In that case the map
      // is never requested and viewMapContainer stays null.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        continueAfterPermission()
      } else {
        MixPanelManager(activity!!.applicationContext).setLocationInfo(false)
      }
    }
  }

  private fun continueAfterPermission() {
    getMap()
  }

  private fun getMap() {
    mapView.getMapAsync(this)
  }

  override fun onMapReady(map: GoogleMap) {
    googleMap = map
    // This is reached only after the location permission is granted, which enabling the
    // my-location layer requires.
    googleMap.isMyLocationEnabled = true
    googleMap.setOnInfoWindowClickListener(this)
    viewMapContainer = FinderMapContentView(activity!!, mapView, googleMap)
    presenter.setView(viewMapContainer)
    presenter.startPresenting()
    // Connecting only after googleMap is assigned means onConnected can move the camera without
    // touching an uninitialised property.
    googleApi.connect()
  }

  override fun onConnected(connectionHint: Bundle?) {
    // The result may be null when no location is cached; the camera then stays where it is.
    val location = LocationServices.FusedLocationApi.getLastLocation(googleApi)
    if (location != null) {
      userPosition = LatLng(location.latitude, location.longitude)
      // Zoom level 10 frames the area around the user rather than a single street.
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userPosition, 10F))
    }
  }

  override fun onConnectionSuspended(cause: Int) {
  }

  override fun onInfoWindowClick(marker: Marker?) {
    // Opens the details of the store whose coordinates match the clicked marker
    for (store in presenter.storeList) {
      // The comparison uses exact double equality, so a marker matches only if it was placed from
      // these same lat/lng values. A null marker never matches, and when no store matches, nothing
      // opens.
      if (marker?.position?.latitude == store.lat.toDouble() &&
          marker.position?.longitude == store.lng.toDouble()) {
        val intent = Intent(activity, DetailStoreActivity::class.java)
        intent.putExtra(DetailStoreActivity.STORE, store)
        startActivity(intent)
        break
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // The map resumes after the fragment and pauses before it, mirroring the host order.
    mapView.onResume()
  }

  override fun onLowMemory() {
    mapView.onLowMemory()
    super.onLowMemory()
  }

  override fun onSaveInstanceState(outState: Bundle?) {
    super.onSaveInstanceState(outState)
    mapView.onSaveInstanceState(outState)
  }

  override fun onPause() {
    mapView.onPause()
    super.onPause()
  }

  override fun onStop() {
    googleApi.disconnect()
    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Hides the keyboard so it does not stay open after the screen is left.
    imm.hideSoftInputFromWindow(searchView.windowToken, 0)
    super.onStop()
  }

  override fun onDestroy() {
    mapView.onDestroy()
    super.onDestroy()
  }

  private fun onMapTabClick() {
    if (activity != null) {
      // The analytics event is sent on every call, even when already in map mode.
      MixPanelManager(activity!!).sendDisplayMapEvent()
      if (isListModeEnabled) {
        isListModeEnabled = false
        listView.visibility = View.GONE
        mapView.visibility = View.VISIBLE
        // Null when location was denied: the map was never loaded, so nothing is presented on it.
        presenter.setView(viewMapContainer)
        presenter.startPresenting()
      }
    }
  }

  /**
   * Public; the search watcher also calls it to force list mode while a query is typed.
   */
  fun onListTabClick() {
    if (activity != null) {
      MixPanelManager(activity!!).sendStoreListEvent()
      if (!isListModeEnabled) {
        isListModeEnabled = true
        listView.visibility = View.VISIBLE
        mapView.visibility = View.GONE
        presenter.setView(viewListContainer)
        presenter.startPresenting()
      }
    }
  }

  private fun setToolbar() {
    if (activity != null) {
      // The toolbar title is cleared before the toolbar becomes the activity's action bar.
      view!!.findViewById<Toolbar>(R.id.toolbar).title = ""
      view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.navigation_icon)
      (activity as AppCompatActivity).setSupportActionBar(view!!.findViewById(R.id.toolbar))
      // The drawer belongs to the host activity's layout, so the cast fails if the host has none.
      val drawer = activity!!.findViewById<View>(hyper.no.bikbok.R.id.drawer_layout) as DrawerLayout
      val toggle = ActionBarDrawerToggle(
          activity,
          drawer,
          view!!.findViewById(R.id.toolbar),
          R.string.navigation_drawer_open,
          R.string.navigation_drawer_close)
      // With the indicator disabled, the custom navigation icon shows, and the click listener
      // below opens the drawer from the start edge instead.
      toggle.isDrawerIndicatorEnabled = false
      drawer.addDrawerListener(toggle)
      toggle.syncState()
      toggle.setToolbarNavigationClickListener { drawer.openDrawer(GravityCompat.START) }
    }
  }

}
