/*
 * Shows one store's details: name, address, phone, opening hours, departments, and a map centred
 * on its location. The store arrives as a Serializable intent extra under the STORE key and must
 * be read in onCreate before bindView or the map callback use it. The map loads asynchronously,
 * and onMapReady then moves the camera to the store's coordinates and adds a marker. Tapping the
 * call icon places a phone call; on API 23+ it first requests CALL_PHONE when denied and retries
 * from onRequestPermissionsResult once granted.
 */
package no.midatix.bikbok.storefinder.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import no.midatix.bikbok.R
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.storefinder.model.OpeningHour
import no.midatix.bikbok.storefinder.model.Store

class DetailStoreActivity : CustomFontActivity(), OnMapReadyCallback {

    /**
     * Assigned by readStore; any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var store: Store

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_store)

        setToolbar()
        // Must run before bindView and before the map callback, since both read store.
        readStore()
        bindView()

        val mapFragment = fragmentManager.findFragmentById(R.id.map) as MapFragment
        // onMapReady is called later, once the map is ready.
        mapFragment.getMapAsync(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow closes this screen, and the item still falls through to super.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMapReady(map: GoogleMap) {
        val coordinates = LatLng(store.lat.toDouble(), store.lng.toDouble())
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 10f))
        map.addMarker(MarkerOptions().position(coordinates).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon)))
    }

    private fun setToolbar() {
        val toolbar = findViewById<View>(hyper.no.bikbok.R.id.toolbar) as Toolbar
        // An empty title keeps the toolbar text-free, and the up arrow is enabled only when an
        // action bar was set.
        toolbar.title = ""
        this.setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }


    private fun readStore() {
        val extras = intent.getSerializableExtra(STORE)
        // The cast is to a non-null Store, so a missing extra makes it fail.
        store = extras as Store
    }

    private fun bindView() {
        //publish mixpanel event
        MixPanelManager(applicationContext).sendStoreEvent()

        val descTv = findViewById<TextView>(R.id.store_name)
        descTv.text = store.name
        val streetTv = findViewById<TextView>(R.id.store_street)
        streetTv.text = store.address

        val postalTv = findViewById<TextView>(R.id.store_postal)
        // Concatenation turns zipCode and city into one line, for example 1234 and Bergen become
        // "1234 Bergen".
        postalTv.text = "" + store.zipCode + " " + store.city

        val phoneTv = findViewById<TextView>(R.id.store_phone)
        phoneTv.text = store.phone
        // Inflates one row per opening hour and appends it to the hours container.
        for (openingHour in store.openingHours) {
            val v = getHoursLayout(openingHour)
            val listLayout = findViewById<LinearLayout>(R.id.hours)
            listLayout.addView(v)
        }

        for (department in store.departments) {
            val v = getDepartmentLayout(department)
            val listLayout = findViewById<LinearLayout>(R.id.departments)
            listLayout.addView(v)

            val groupDepartment = findViewById<LinearLayout>(R.id.group_department)
            // The department group is made visible only when at least one department exists; with
            // none it keeps the layout's own visibility.
            groupDepartment.visibility = View.VISIBLE
        }

        val phone = findViewById<ImageView>(R.id.call_store)
        phone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val permissionCheck = ContextCompat.checkSelfPermission(this@DetailStoreActivity,
                        Manifest.permission.CALL_PHONE)
                // Below API 23, permissions are granted at install time, so the call goes ahead
                // directly.
                if (Build.VERSION.SDK_INT >= 23 && permissionCheck == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(arrayOf(Manifest.permission.CALL_PHONE),
                            PERMISSION_REQUEST)
                } else {
                    call()
                }
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Retries the call only for this request code when the first result is granted; a denial
        // does nothing.
        if (requestCode == PERMISSION_REQUEST
                && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            call()
        }
    }

    private fun call() {
        // Skips an empty phone string, and ACTION_CALL dials at once instead of opening the
        // dialer.
        if (store.phone.length > 0) {
            val call = Uri.fromParts("tel", store.phone, null)
            val intent = Intent(Intent.ACTION_CALL, call)
            startActivity(intent)
        }
    }

    private fun getDepartmentLayout(departmentStr: String): View {
        // Inflated without a parent, and the layout's root must be a TextView or the cast fails.
        val department = LayoutInflater.from(this).inflate(R.layout.view_store_finder_list_department, null) as TextView
        department.text = departmentStr
        return department

    }

    private fun getHoursLayout(openingHour: OpeningHour): View {
        // Each row fills its hours_day and hours_value text views from the opening hour's name and
        // hours.
        val hour = LayoutInflater.from(this).inflate(R.layout.view_store_finder_list_hours, null)

        val hour_day = hour.findViewById<View>(R.id.hours_day) as TextView
        hour_day.text = openingHour.name

        val hour_value = hour.findViewById<View>(R.id.hours_value) as TextView
        hour_value.text = openingHour.hours

        return hour
    }

    companion object {
        /**
         * Intent extra key that callers use to pass the Store to this screen.
         */
        val STORE = "store"
    }

    /**
     * Request code sent with the CALL_PHONE request and checked in onRequestPermissionsResult.
     */
    private val PERMISSION_REQUEST = 2
}
