/*
 * Tests the profile screen behind drawer row 5, on top of MainTestBase. Edits reach the server
 * when the user leaves the screen, and the birthday picker survives a recreate. A failed load must
 * not send an empty form. The remaining tests cover log-out, opting out and back in, and the
 * feedback mail intent. Most tests open the screen through openProfile, act on its views, then
 * read the result back from the server profile.
 */
package no.midatix.bikbok.profile

import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import no.midatix.bikbok.R
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.maincontainer.MainTestBase
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : MainTestBase() {

    private fun openProfile(): MainContainerActivity = start().get().apply {
        tapRow(5)
        // The opt-out button being enabled is the sign the screen is ready to edit.
        waitUntil { findViewById<View>(R.id.profile_opt_out)?.isEnabled == true }
    }

    @Test
    fun editsReachTheServerOnPause() {
        val main = openProfile()
        assertEquals("Kari", main.findViewById<EditText>(R.id.profile_first_name).text.toString())
        val edits = mapOf(R.id.profile_first_name to "Kaja", R.id.profile_last_name to "Berg", R.id.profile_email to "kaja@example.com",
                R.id.profile_address to "Nygata 2", R.id.profile_zip to "5015", R.id.profile_city to "Bergen")
        edits.forEach { (id, text) -> main.findViewById<EditText>(id).setText(text) }
        main.findViewById<View>(R.id.profile_birthday).performClick()
        // DatePicker months count from 0, so updateDate(2000, 11, 24) is 24 December; the server
        // stores it as 2000-12-24T00:00:00.000Z.
        waitUntil { dialog() is DatePickerDialog }
        (dialog() as DatePickerDialog).apply { updateDate(2000, 11, 24) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.findViewById<View>(R.id.profile_gender).performClick()
        // Picking list item 1 sends gender "1" to the server.
        waitUntil { dialog() is AlertDialog }
        (dialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // One tap flips the SMS newsletter; afterwards the server holds sms-subscriber false and
        // email-subscriber true.
        main.findViewById<View>(R.id.profile_newsletter_sms).performClick()
        // Going to the feed takes the profile screen away, and that is when the edits are sent.
        main.tapRow(0)

        // The first name is waited on as the sign the update arrived; the other fields are read
        // from that same profile.
        waitUntil { serverProfile()["first-name"].asString == "Kaja" }
        val profile = serverProfile()
        assertEquals(listOf("Berg", "kaja@example.com", "Nygata 2", "5015", "Bergen", "2000-12-24T00:00:00.000Z", "1", "false", "true"),
                listOf("last-name", "email", "street-address", "zip-code", "city", "birthday", "gender", "sms-subscriber", "email-subscriber").map { profile[it].asString })
    }

    @Test
    fun birthdayPickerIsShownAgainAfterARotation() {
        val controller = start()
        controller.get().apply { tapRow(5); waitUntil { findViewById<View>(R.id.profile_birthday) != null } }
                .findViewById<View>(R.id.profile_birthday).performClick()
        waitUntil { dialog() is DatePickerDialog }
        val shown = dialog()
        // After recreate, a new picker dialog must be shown, not the old one.
        controller.recreate()
        waitUntil { dialog() !== shown && dialog() is DatePickerDialog }
    }

    @Test
    fun failedLoadShowsTheErrorAndSendsNoEmptyForm() {
        val main = start().get()
        // The server is stopped before the tab opens, so the profile load fails and shows the
        // network error.
        server.stop()
        main.tapRow(5)
        waitUntil { app.getString(R.string.network_error) in main.window.decorView.texts() }
        // The server is started again and the app pointed at its new URL, so any update sent on
        // leaving would reach it.
        System.setProperty("backend.url", server.start())
        main.tapRow(0)
        waitUntil { main.content() is FeedFragment }
        // Leaving the failed screen must send nothing; the server still has the first name and
        // gender 0.
        pass(1000)
        assertEquals(listOf("Kari", "0"), listOf("first-name", "gender").map { serverProfile()[it].asString })
    }

    @Test
    fun logOut() {
        val main = openProfile()
        main.findViewById<View>(R.id.profile_logout).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        // Log-out drops the token, starts the login screen and finishes the container.
        assertFalse(TokenStorage(app).hasAccessToken())
        assertTrue(main.isFinishing)
    }

    @Test
    fun optOutAndRejoin() {
        openProfile().findViewById<View>(R.id.profile_opt_out).performClick()
        val button = open(OptOutActivity::class.java).findViewById<Button>(R.id.opt_out_delete)
        val leave = app.getString(R.string.profile_delete)
        // The button is waited on until it is enabled and shows the leave text.
        waitUntil { button.isEnabled && button.text.toString() == leave }
        button.performClick()
        // After leaving, the same button offers to rejoin and the server marks the profile
        // inactive; a second click reverses both.
        waitUntil { button.text.toString() == app.getString(R.string.profile_delete_join) }
        assertFalse(serverProfile()["active"].asBoolean)
        button.performClick()
        waitUntil { button.text.toString() == leave }
        assertTrue(serverProfile()["active"].asBoolean)
    }

    @Test
    fun feedbackOpensTheMailApp() {
        // An activity is registered for SENDTO mailto intents, so the feedback intent finds a mail
        // app.
        val mailApp = ComponentName("mail.example", "mail.example.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("mailto")
        })
        openProfile().findViewById<View>(R.id.profile_feedback).performClick()
        val mail = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The intent is a mailto with the app's feedback subject.
        assertEquals("mailto:mail@company.example", mail.dataString)
        assertEquals(app.getString(R.string.profile_feedback_content), mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
