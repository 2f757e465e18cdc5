/*
 * Drives the sign-in flow through LoginSteps. The happy path types a number for each country in
 * the spinner and checks how the field formats it. It then reaches the confirmation screen, asks
 * for a resend and types the code the test server holds for KARI. It ends in the main container
 * with an access token stored. The error path covers three cases: an empty field starts nothing, a
 * short number shows a snackbar, and a wrong code leaves no token.
 */
package no.midatix.bikbok.login

import android.view.View
import no.midatix.bikbok.R
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.login.view.ConfirmationActivity
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : LoginSteps() {

    @Test
    fun memberLogsInWithTheSmsCode() {
        val login = startAtLogin()
        // NO, SE, FI, DE, AT in the spinner's order, each formatted as typed
        listOf("91234567" to "912 34 567", "0701234567" to "070-123 45 67", "0401234567" to "040 1234567",
                "015123456789" to "01512 3456789", "06641234567" to "06641 234567").forEachIndexed { country, (typed, shown) ->
            assertEquals(shown, enterPhone(login, country, typed).text.toString())
        }
        // one digit too many, deleted again
        val phone = enterPhone(login, 0, "912345678")
        // Dropping the ninth digit leaves the eight digits 91234567, which the error test below
        // also accepts, so an over-typed and corrected number still signs in.
        phone.text.delete(phone.length() - 1, phone.length())
        click(login, R.id.login_button)

        val confirmation = open(ConfirmationActivity::class.java)
        click(confirmation, R.id.confirmation_resend)
        // The resend button is enabled again here, and only then is the snackbar checked, so a
        // resend that failed would be seen.
        waitUntil { confirmation.findViewById<View>(R.id.confirmation_resend).isEnabled }
        assertNull(snack(confirmation))
        input(confirmation, R.id.confirmation_code).setText(server.smsCode(KARI))
        click(confirmation, R.id.confirmation_button)
        open(MainContainerActivity::class.java)
        assertTrue(TokenStorage(app).hasAccessToken())
    }

    @Test
    fun emptyOrWrongNumberAndWrongCodeTakeTheErrorPath() {
        val login = startAtLogin()
        click(login, R.id.login_button)
        idle()
        // Clicking with an empty field must not move on: after idle() no activity has been
        // started.
        assertNull(nextStarted())

        enterPhone(login, 0, "123")
        click(login, R.id.login_button)
        waitUntil { snack(login) != null }
        assertEquals("The phone number is not valid", snack(login))

        enterPhone(login, 0, "91234567")
        click(login, R.id.login_button)
        val confirmation = open(ConfirmationActivity::class.java)
        input(confirmation, R.id.confirmation_code).setText("12345")
        click(confirmation, R.id.confirmation_button)
        waitUntil { snack(confirmation) != null }
        assertEquals(app.getString(R.string.confirmation_error_code), snack(confirmation))
        assertFalse(TokenStorage(app).hasAccessToken())
    }
}
