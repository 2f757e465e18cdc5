/*
 * Walks a new member through SignUpActivity: phone login, SMS code, then the contact, name and
 * birthday steps, ending in RedeemRewardActivity with the profile stored locally. contactAndName
 * fills the middle steps that all three tests share, and each test uses its own phone number. The
 * side cases are a wrong code, a skipped birthday, and a profile answer of 204 with no body,
 * served by a throwaway local HttpServer. completedSignUps reads Mixpanel's local SQLite store to
 * count the recorded completion events.
 */
package no.midatix.bikbok.signup

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getProfile
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.view.TermsWebViewActivity
import no.midatix.bikbok.login.LoginSteps
import no.midatix.bikbok.rewards.view.first.RedeemRewardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

class SignUpTest : LoginSteps() {

    /** Fills the contact and name steps and waits for the birthday step. */
    private fun contactAndName(signUp: SignUpActivity) {
        // Each step's first field appearing shows that the previous step was accepted.
        waitUntil { signUp.findViewById<View>(R.id.email) != null }
        input(signUp, R.id.email).setText("ola@example.com")
        click(signUp, R.id.validation_contact)
        waitUntil { signUp.findViewById<View>(R.id.first_name) != null }
        input(signUp, R.id.first_name).setText("Ola")
        input(signUp, R.id.last_name).setText("Nordmann")
        click(signUp, R.id.validation_name)
        waitUntil { signUp.findViewById<View>(R.id.birthday) != null }
    }

    /** The "Seconds" of each "Sign up completed" event that Mixpanel has stored, once it has stored [last] too. */
    private fun completedSignUps(last: String): List<String> {
        // Declared outside the condition so the last read is still at hand once the condition
        // holds.
        var events = emptyList<JSONObject>()
        waitUntil {
            val file = app.getDatabasePath("mixpanel")
            // The database does not exist until Mixpanel stores its first event, so that case
            // yields no events rather than failing to open.
            events = if (!file.exists()) emptyList() else SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT data FROM events", null).use { c -> generateSequence { if (c.moveToNext()) JSONObject(c.getString(0)) else null }.toList() }
            }
            // Reading repeats until the event named last is stored; the caller sends that event
            // after sign-up, so the completion event should already be in the store.
            events.any { it.getString("event") == last }
        }
        // Keeps only completion events and takes each one's Seconds property as a string.
        return events.filter { it.getString("event") == "Sign up completed" }.map { it.getJSONObject("properties").getString("Seconds") }
    }

    @Test
    fun newMemberSignsUpAndGetsTheFirstReward() {
        val signUp = logIn("40000000", SignUpActivity::class.java)
        click(signUp, R.id.link)
        val terms = open(TermsWebViewActivity::class.java)
        // The terms are expected as Norwegian HTML loaded as data, not from a URL.
        assertTrue(shadowOf(terms.findViewById<WebView>(R.id.web_view)).lastLoadData.data.startsWith("<html lang=\"no\">"))

        // The test server's SMS code is looked up by the number in +47 form, so "40000000" becomes
        // "+4740000000".
        input(signUp, R.id.code).setText(server.smsCode("+4740000000"))
        click(signUp, R.id.validation_code)
        waitUntil { signUp.findViewById<View>(R.id.email) != null }
        // The phone step shows the eight digits grouped as "400 00 000".
        assertEquals("400 00 000", input(signUp, R.id.phone_number).text.toString())
        // An address without a top-level domain must leave the contact button disabled.
        input(signUp, R.id.email).setText("ola@example")
        assertFalse(signUp.findViewById<View>(R.id.validation_contact).isEnabled)
        contactAndName(signUp)

        input(signUp, R.id.birthday).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePicker months are zero-based, so month 2 is March; the field then shows
            // 15/03/1990 and the profile stores 1990-03-15T00:00:00.000Z.
            updateDate(1990, 2, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitUntil { input(signUp, R.id.birthday).text.isNotEmpty() }
        assertEquals("15/03/1990", input(signUp, R.id.birthday).text.toString())
        click(signUp, R.id.validation_birthday)

        open(RedeemRewardActivity::class.java)
        val profile = app.getProfile()!!
        assertEquals(listOf("Ola", "Nordmann", "ola@example.com", "1990-03-15T00:00:00.000Z", "+4740000000"),
                listOf(profile.firstName, profile.lastName, profile.email, profile.birthday, profile.phone))
        // The end of sign-up is reported once, with the seconds it took.
        MixPanelManager(app).sendLogoutEvent()
        // The Logout event gives completedSignUps a later event to wait for; listOf(true) means
        // exactly one completion whose Seconds is all digits.
        assertEquals(listOf(true), completedSignUps("Logout").map { it.matches(Regex("\\d+")) })
    }

    @Test
    fun profileAnswerWithoutABodyStillEndsSignUp() {
        val signUp = logIn("40000002", SignUpActivity::class.java)
        input(signUp, R.id.code).setText(server.smsCode("+4740000002"))
        click(signUp, R.id.validation_code)
        contactAndName(signUp)
        // Port 0 lets the OS pick a free port; every path is answered with 204 and length -1,
        // which sends no body.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        empty.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        empty.start()
        // Keeps the old backend.url so it can be restored once requests have gone to the empty
        // server.
        val url = System.getProperty("backend.url")
        System.setProperty("backend.url", "http://127.0.0.1:${empty.address.port}")
        click(signUp, R.id.skip_birthday)
        // Sign-up must still finish although the profile answer has no body.
        waitUntil { signUp.isFinishing }
        System.setProperty("backend.url", url)
        empty.stop(0)
        open(RedeemRewardActivity::class.java)
    }

    @Test
    fun wrongCodeShowsTheMessageAndSkippedBirthdayIsLeftOut() {
        val signUp = logIn("40000001", SignUpActivity::class.java)
        // "12345" is not the server's code, so a snackbar with confirmation_error_code is
        // expected.
        input(signUp, R.id.code).setText("12345")
        click(signUp, R.id.validation_code)
        waitUntil { snack(signUp) != null }
        assertEquals(app.getString(R.string.confirmation_error_code), snack(signUp))

        input(signUp, R.id.code).setText(server.smsCode("+4740000001"))
        click(signUp, R.id.validation_code)
        contactAndName(signUp)
        click(signUp, R.id.skip_birthday)

        open(RedeemRewardActivity::class.java)
        val profile = app.getProfile()!!
        assertEquals("Ola", profile.firstName)
        // A skipped birthday stays null in the stored profile.
        assertNull(profile.birthday)
    }
}
