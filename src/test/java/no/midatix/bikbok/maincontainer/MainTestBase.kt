/*
 * Serves as the base for the main-container tests. start() signs in, starts the container and,
 * unless offline, waits until the profile fetched on resume is stored. Helpers read the stored
 * profile, the server profile, the latest dialog, the drawer rows and the content fragment. Before
 * each test System.out is swapped for a stream that also appends every printed string to served,
 * where tests search for backend log lines. After each test the original stream is put back.
 */
package no.midatix.bikbok.maincontainer

import android.app.Activity
import android.app.Dialog
import android.graphics.Paint
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.memoryorm.Memory
import org.junit.After
import org.junit.Before
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.PrintStream

/**
 * The main container's tests: a screen tall enough for the whole drawer, and the backend's log.
 */
@Config(qualifiers = "h800dp")
abstract class MainTestBase : AppTest() {
    /** The lines the backend logged, "METHOD uri -> status". */
    val served = StringBuffer()
    /**
     * Held so restoreOut can put back the stream that was in place before the test.
     */
    private val out = System.out

    @Before
    fun logServed() = System.setOut(object : PrintStream(out, true) {
        override fun print(s: String?) {
            // Each string is followed by a newline, so served holds one logged line per entry and
            // tests can search it with in.
            served.append(s).append('\n')
            super.print(s)
        }
    })

    @After
    fun restoreOut() = System.setOut(out)

    val api get() = Backend(app).api

    /**
     * As startSignedIn, giving the controller once the profile fetched on resume is stored; [offline]
     * stops the backend after the sign-in.
     */
    fun start(phone: String = KARI, offline: Boolean = false): ActivityController<MainContainerActivity> =
            startMain(phone, offline).also { if (!offline) waitUntil { stored() != null } }

    fun stored(): Profile? = Memory(app).fetchFirst(Profile::class.java)

    /**
     * Reads the profile from the server, not the local store; a missing body fails with a
     * NullPointerException.
     */
    fun serverProfile(): JsonObject = api.getProfile().execute().body()!!.data.attributes

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /**
     * getChildAt counts only rows laid out as children, so a position matches a menu item only
     * while the whole list is on screen.
     */
    fun Activity.row(position: Int): View? = findViewById<ListView>(R.id.nav_view_list_items).getChildAt(position)

    /** The menu positions drawn as selected (underlined). */
    fun Activity.selected() = (0..6).filter { ((row(it) as? TextView)?.paintFlags ?: 0) and Paint.UNDERLINE_TEXT_FLAG != 0 }

    fun Activity.tapRow(position: Int) {
        // The drawer is opened first, as a user would have to before tapping a row.
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
        row(position)!!.performClick()
    }

    fun Activity.content(): Fragment? = (this as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_content)

    /**
     * Gathers the text of every TextView under the view, depth first; other leaf views add
     * nothing.
     */
    fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
