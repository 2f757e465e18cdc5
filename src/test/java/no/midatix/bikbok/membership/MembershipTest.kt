/*
 * Tests the membership screen behind the drawer's row 1. The card list puts the member's current
 * level first and locks the higher levels, and the cards are stored. A failed load and a load cut
 * off by a pause are also covered. The detail screen flips a reached card to its barcode. Helpers
 * lay the RecyclerView out by hand so each row has a view holder. They read each row as its
 * separator title, name, points, points colour and lock. The detail tests first set the system
 * brightness and the write-settings app op, then check what the flip does to brightness and that
 * leaving restores it.
 */
package no.midatix.bikbok.membership

import android.app.AppOpsManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.oned.Code128Reader
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.membership.model.MembershipCard
import no.midatix.bikbok.membership.view.details.DetailCardActivity
import no.midatix.bikbok.membership.view.details.DetailCardBackFragment
import no.midatix.bikbok.openRow
import no.midatix.bikbok.texts
import no.midatix.memoryorm.Memory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

class MembershipTest : AppTest() {

    /** Signs in as [phone], waits for the stored profile and opens the membership row of the drawer. */
    private fun openMembership(phone: String = KARI): MainContainerActivity {
        val main = startSignedIn(phone)
        // The drawer row is opened only once a profile is stored; fetchAll stays null until then.
        waitUntil { Memory(app).fetchAll(Profile::class.java) != null }
        openRow(main, 1)
        return main
    }

    /** The card rows once loaded, laid out in full. */
    private fun MainContainerActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recycler)
        waitUntil { list.adapter != null }
        // Zero specs measure the list unspecified; the 20000 px tall layout then binds every card,
        // so findViewHolderForAdapterPosition finds a holder for each position.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Per row: separator title, card name, points, points colour, lock shown. */
    private fun MainContainerActivity.cards() = rows().map { row ->
        val points = row.findViewById<TextView>(R.id.cardTotalPointsTextView)
        listOf(row.findViewById<TextView>(R.id.separatorTitleTextView).text.toString(),
                row.findViewById<TextView>(R.id.cardHolderNameTextView).text.toString(),
                points.text.toString(), points.currentTextColor,
                row.findViewById<View>(R.id.cardLockImageView).visibility == View.VISIBLE)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns brightness then mode; mode 1 is automatic and 0 manual.
     */
    private fun brightness() = listOf(Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_BRIGHTNESS_MODE)
            .map { Settings.System.getInt(app.contentResolver, it) }

    /** Sets the screen brightness to 100 in automatic mode, and whether the app may write settings. */
    private fun screen(canWrite: Boolean) {
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1)
        // MODE_ERRORED refuses the write-settings op, so the detail screen may not change the
        // brightness.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.packageName, if (canWrite) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    /** Taps the card of [row] and shows the detail screen it opens. */
    private fun MainContainerActivity.openCard(row: Int): DetailCardActivity {
        rows()[row].findViewById<View>(R.id.cardBackgroundImageView).performClick()
        return open(DetailCardActivity::class.java)
    }

    /**
     * Null while the card shows its front; present once it has flipped to its back.
     */
    private fun DetailCardActivity.back() = supportFragmentManager.fragments.filterIsInstance<DetailCardBackFragment>().firstOrNull()

    @Test
    fun membershipCardsShowTheCurrentLevelFirst() {
        val main = openMembership()
        val black = app.getColor(R.color.membership_black)
        // 420 points are below Silver's 500. The member's own card comes first, unlocked. The
        // three higher levels follow locked, and only the first of them carries the "Next levels"
        // title. Only Gold's points use the gold colour.
        assertEquals(listOf(
                listOf("Your card", "Kari Nordmann", "420", black, false),
                listOf("Next levels", "Silver card", "500", black, true),
                listOf("", "Gold card", "5000", app.getColor(R.color.membership_gold), true),
                listOf("", "Black card", "10000", black, true)), main.cards())
        // All four levels are stored, ids 1 to 4, in list order.
        assertEquals(listOf(1, 2, 3, 4), Memory(app).fetchAll(MembershipCard::class.java)!!.map { it.levelId })
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing)
    }

    @Test
    fun levelsBelowTheMembersAreLeftOut() {
        // With 5200 points, past Gold's 5000 and under Black's 10000, only levels 3 and 4 are
        // shown and stored; Silver and the lowest level are left out.
        val main = openMembership(AINO)
        assertEquals(listOf(
                listOf("Your card", "Aino Virtanen", "5200", app.getColor(R.color.membership_gold), false),
                listOf("Next levels", "Black card", "10000", app.getColor(R.color.membership_black), true)), main.cards())
        assertEquals(listOf(3, 4), Memory(app).fetchAll(MembershipCard::class.java)!!.map { it.levelId })
    }

    @Test
    fun failedLoadStopsTheSpinner() {
        val main = startSignedIn()
        waitUntil { Memory(app).fetchAll(Profile::class.java) != null }
        // The server is stopped before the row is opened, so the card load fails.
        server.stop()
        openRow(main, 1)
        val spinner = main.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        waitUntil { !spinner.isRefreshing }
        // Waits a little after the spinner stops, then looks for the network error text in the
        // root view's texts.
        idle(100)
        assertTrue(app.getString(R.string.network_error) in texts(main.findViewById(R.id.root)))
    }

    @Test
    fun rowsReusedForOtherLevelsShowTheirSeparatorAndLock() {
        val main = openMembership()
        // Loads and binds all rows once, so the holders below are reused rather than created
        // fresh.
        main.rows()
        val list = main.findViewById<RecyclerView>(R.id.recycler)
        // With no cached holders, scrolling to a new position rebinds a holder last bound to
        // another level.
        list.setItemViewCacheSize(0)
        // One row at a time is in sight, so each holder is bound again for the next level.
        (0..3).forEach { position ->
            list.scrollToPosition(position)
            // Measuring the list exactly 1000 by 1 px keeps only the scrolled-to row in view.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 1)
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            // Position 0 shows its separator but no lock; position 1 shows both; positions 2 and 3
            // show only the lock.
            assertEquals("$position", listOf(position < 2, position > 0),
                    listOf(R.id.separatorTitleGroup, R.id.cardLockImageView).map { row.findViewById<View>(it).visibility == View.VISIBLE })
        }
    }

    @Test
    fun loadCancelledByAPauseStartsAgainOnResume() {
        val controller = startMain()
        val main = controller.get()
        waitUntil { Memory(app).fetchAll(Profile::class.java) != null }
        // A server that takes the request and never answers holds the load open until the pause.
        val silent = ServerSocket(0)
        // The real backend URL is kept so it can be restored before the resume.
        val url = System.getProperty("backend.url")
        System.setProperty("backend.url", "http://127.0.0.1:${silent.localPort}")
        openRow(main, 1)
        // The pause ends the hung load. The real URL is back before resume, so the load started
        // again reaches the test server and yields all four rows.
        controller.pause()
        System.setProperty("backend.url", url)
        controller.resume()
        assertEquals(4, main.rows().size)
        // The silent socket is closed only after the check, so it stays bound while the first load
        // hangs.
        silent.close()
    }

    @Test
    fun reachedCardLeftAtOnceShowsItsBackOnReturn() {
        val main = openMembership()
        main.rows()[0].findViewById<View>(R.id.cardBackgroundImageView).performClick()
        val detail = launch(DetailCardActivity::class.java)
        // The screen is stopped with saved state just after it opens, then started again; after
        // the flip time the back must still be shown.
        detail.pause().stop().saveInstanceState(Bundle())
        idle(1000)
        detail.start().resume()
        idle(1000)
        assertTrue(detail.get().back() != null)
    }

    @Test
    fun reachedCardFlipsToTheBarcodeAtFullBrightness() {
        // Writing settings is allowed here, so the flip may change brightness.
        screen(canWrite = true)
        val detail = openMembership().openCard(0)
        idle(1000)
        // The first entry is the card title; the benefits follow from the list adapter, in order.
        val benefits = detail.findViewById<ListView>(R.id.benefitsListView).adapter
        assertEquals(listOf("Basic card", "Welcome reward", "Members' prices"),
                listOf(detail.findViewById<TextView>(R.id.titleValueTextView).text.toString()) + (0 until benefits.count).map { benefits.getItem(it) })
        val back = detail.back()!!.view!!
        assertEquals(listOf("Kari Nordmann", "420 points", "7000001"),
                listOf(R.id.card_name, R.id.card_points, R.id.card_code).map { back.findViewById<TextView>(it).text.toString() })
        // The barcode image is read back with ZXing: pixels become a luminance source, are
        // binarised and decoded as Code 128, which must give the card code.
        val bitmap = (back.findViewById<ImageView>(R.id.card_bar_code).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("7000001", Code128Reader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        // While the barcode shows, brightness is forced to 255 in manual mode.
        assertEquals(listOf(255, 0), brightness())

        detail.findViewById<View>(R.id.upButtonImageView).performClick()
        idle(1000)
        assertEquals(null, detail.back())
        // Up flips back to the front and puts back the 100 in automatic mode that screen() set.
        assertEquals(listOf(100, 1), brightness())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun flipAndUpRules() {
        // Without leave to write settings the brightness is kept; Back shows the front, then Up closes.
        screen(canWrite = false)
        val main = openMembership()
        val reached = main.openCard(0)
        idle(1000)
        assertTrue(reached.back() != null)
        // Without leave to write settings, the values set by screen() are left as they were.
        assertEquals(listOf(100, 1), brightness())
        reached.onBackPressed()
        idle(1000)
        // Back only flips the card to its front; the screen stays open.
        assertFalse(reached.isFinishing)
        reached.findViewById<View>(R.id.upButtonImageView).performClick()
        idle(1000)
        assertTrue(reached.isFinishing)

        // A level not reached stays on its front, without the "your level" label, and Up closes it.
        val next = main.openCard(1)
        idle(1000)
        assertEquals(null, next.back())
        // The "your level" label is gone on a level not yet reached.
        assertEquals(View.GONE, next.findViewById<View>(R.id.titleLabelTextView).visibility)
        next.findViewById<View>(R.id.upButtonImageView).performClick()
        assertTrue(next.isFinishing)
    }
}
