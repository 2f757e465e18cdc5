/*
 * Exercises the main container's drawer and the dialogs and screens it raises, on top of
 * MainTestBase's signed-in start, its profile readers and its backend log. The drawer test walks
 * the fragment rows, the web shop link, the disabled row 4, the info button and sign-out. Other
 * tests cover the offline web shop, the new-level card after points grow, the level thresholds,
 * the rejoin dialog for an inactive member and the one-time newsletter pop-up. Many steps change
 * stored or server state, then pause and resume the activity. They then wait until the profile is
 * stored again.
 */
package no.midatix.bikbok.maincontainer

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import no.midatix.bikbok.R
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.common.view.TermsWebViewActivity
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.membership.model.MembershipCard
import no.midatix.bikbok.membership.view.MembershipFragment
import no.midatix.bikbok.membership.view.NewMembershipCardActivity
import no.midatix.bikbok.profile.ProfileFragment
import no.midatix.bikbok.rewards.view.RewardsFragment
import no.midatix.bikbok.storefinder.ui.fragment.StoreFinderFragment
import no.midatix.memoryorm.Memory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class MainContainerTest : MainTestBase() {

    /**
     * fetchAll gives null while nothing is stored, so this turns true once the membership screen's
     * load has stored cards; the level tests wait on it after opening row 1.
     */
    private fun cardsStored() = Memory(app).fetchAll(MembershipCard::class.java) != null

    /** Stores the profile with other points and no first name, resumes, and waits for the fetch to store it again. */
    private fun resumeFrom(points: Int, main: ActivityController<*>) {
        // Clearing the first name marks this copy: the wait below ends only when a fresh profile
        // with a name has replaced it.
        val profile = stored()!!.apply { membership!!.points = points; firstName = null }
        // The table is emptied first so the edited copy is the only profile and the one that
        // stored() reads back.
        Memory(app).emptyTable("Profile", null)
        Memory(app).save(profile)
        main.pause().resume()
        waitUntil { stored()!!.firstName != null }
    }

    @Test
    fun drawerOpensEveryScreen() {
        val main = start().get()
        // The app-open post is found in the log captured in served; status 201 shows the server
        // took it.
        waitUntil { "POST /api/v1/activities/app-open -> 201" in served }
        assertEquals("Members 1.0", main.findViewById<TextView>(R.id.menu_app_version).text.toString())
        // Rows 0–3, 5 and 6 carry the menu labels in order; row 4 is skipped here because it is
        // the disabled row checked next.
        assertEquals(app.resources.getStringArray(R.array.menu_items).toList(), listOf(0, 1, 2, 3, 5, 6).map { (main.row(it) as TextView).text.toString() })
        val adapter = main.findViewById<ListView>(R.id.nav_view_list_items).adapter
        // (0..6).map { it != 4 } gives true for every row but 4, so only row 4 is disabled.
        assertEquals((0..6).map { it != 4 }, (0..6).map { adapter.isEnabled(it) })
        assertEquals(listOf(0), main.selected())

        for ((position, screen) in listOf(1 to MembershipFragment::class.java, 2 to RewardsFragment::class.java,
                5 to ProfileFragment::class.java, 6 to StoreFinderFragment::class.java)) {
            main.tapRow(position)
            // Each fragment row must both swap the content and move the underline to its own
            // position.
            waitUntil { screen.isInstance(main.content()) && main.selected() == listOf(position) }
        }
        // Drains every start queued so far, so the next nextStarted() can only be the web shop's
        // intent.
        while (nextStarted() != null) {
        }
        main.tapRow(3)
        // The web shop row leaves the feed shown with row 0 underlined and starts a view intent
        // for the shop link.
        waitUntil { main.content() is FeedFragment && main.selected() == listOf(0) }
        val shop = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals(app.getString(R.string.link_web_shop), shop.dataString)

        main.tapRow(6)
        waitUntil { main.content() is StoreFinderFragment }
        main.tapRow(4)
        // Row 4 is disabled: after pass(500) the store finder is still shown and nothing was
        // started.
        pass(500)
        assertTrue(main.content() is StoreFinderFragment)
        assertNull(nextStarted())

        main.findViewById<TextView>(R.id.menu_button_info).performClick()
        val terms = nextStarted()!!
        assertEquals(TermsWebViewActivity::class.java.name, terms.component!!.className)
        // The terms screen gets the country code "no" for this Norwegian member.
        assertEquals("no", terms.getStringExtra("countryCode"))

        main.findViewById<TextView>(R.id.menu_button_sign_out).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertFalse(TokenStorage(app).hasAccessToken())
        // Sign-out starts the login screen, drops the access token and finishes the container.
        assertTrue(main.isFinishing)
    }

    @Test
    fun webShopWithoutStoredProfileDoesNothing() {
        // offline stops the backend after sign-in, so no profile gets stored and the web shop row
        // must do nothing.
        val main = start(offline = true).get()
        main.tapRow(3)
        pass(500)
        assertTrue(main.content() is FeedFragment)
        assertNull(nextStarted())
    }

    @Test
    fun newLevelOpensTheNewCard() {
        val main = start()
        assertNull(dialog())
        main.get().tapRow(1)
        waitUntil { cardsStored() }
        // Playing a game raises the member's points on the server; the pause and resume lead the
        // container to show the new card.
        api.playGame(JsonObject().apply { addProperty("feedItemId", "1010"); addProperty("gameType", "memory-games") }).execute()
        main.pause().resume()
        val card = open(NewMembershipCardActivity::class.java)
        // 520 points pass Silver's 500 threshold, so the card names Silver and shows the level's
        // 500 rather than the member's 520.
        assertEquals(520, stored()!!.membership!!.points)
        assertEquals(app.getString(R.string.membership_new_card_text_down, "Silver"), card.findViewById<TextView>(R.id.text_down).text.toString())
        assertEquals("Kari Nordmann", card.findViewById<TextView>(R.id.card_name).text.toString())
        assertEquals("500", card.findViewById<TextView>(R.id.card_points).text.toString())
        // A tap anywhere on the card closes it.
        card.findViewById<View>(R.id.root_view).performClick()
        assertTrue(card.isFinishing)
    }

    @Test
    fun levelThresholds() {
        val main = start(ERIK)
        main.get().tapRow(1)
        waitUntil { cardsStored() }
        // 400 to 12000 crosses every threshold: the highest one, the only card stored for this member.
        resumeFrom(400, main)
        assertEquals("Black", nextStarted()!!.getStringExtra("MembershipCard.NAME"))
        // Back from the new card: no fetch; then 12000 to 12000 crosses none.
        main.pause().resume()
        resumeFrom(12000, main)
        // The points are the same before and after, so no level is crossed and no new card starts.
        assertNull(nextStarted())
    }

    @Test
    fun inactiveMemberIsAskedToRejoin() {
        start(ERIK)
        waitUntil { dialog() != null }
        // An inactive member gets an alert with the rejoin text; its positive button makes the
        // server profile active again.
        val dialog = dialog() as AlertDialog
        assertEquals(app.getString(R.string.profile_delete_join), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { serverProfile()["active"].asBoolean }
    }

    @Test
    fun finnishMemberChoosesNewsletters() {
        start(AINO)
        waitUntil { dialog() != null }
        val dialog = dialog()!!
        dialog.findViewById<SwitchCompat>(R.id.switch_sms).performClick()
        dialog.findViewById<SwitchCompat>(R.id.switch_email).performClick()
        dialog.findViewById<TextView>(R.id.popup_done).performClick()
        // One click on each switch leaves both subscriptions true on the server, and then in the
        // stored profile.
        waitUntil { serverProfile().let { it["sms-subscriber"].asBoolean && it["email-subscriber"].asBoolean } }
        assertTrue(stored()!!.smsNewsletter!! && stored()!!.emailNewsletter!!)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun newsletterPopUpShowsOnce() {
        val main = start(AINO)
        waitUntil { dialog() != null }
        dialog()!!.cancel()
        // The pop-up was cancelled, not answered; the resume and the fresh fetch must not show it
        // again.
        resumeFrom(5200, main)
        pass(300)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Cancelling does not subscribe: exactly one dialog was ever shown and SMS stays off on
        // the server.
        assertFalse(serverProfile()["sms-subscriber"].asBoolean)
    }
}
