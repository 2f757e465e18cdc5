package no.midatix.bikbok.login

import android.app.Activity
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.editPreferences
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.splashscreen.view.SplashActivity
import no.midatix.bikbok.walkthrough.WalkthroughActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What a user does on the sign-in screens.
 */
abstract class LoginSteps : AppTest() {

    /** Starts the app after the walkthrough has been seen, which opens the login screen. */
    fun startAtLogin(): LoginActivity {
        app.editPreferences { it.putBoolean(WalkthroughActivity.VISITED, true) }
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return open(LoginActivity::class.java)
    }

    /** Picks the country code at [position] and types [number] into an empty phone field. */
    fun enterPhone(login: Activity, position: Int, number: String): EditText {
        login.findViewById<Spinner>(R.id.login_code_phone).setSelection(position)
        idle()
        val phone = login.findViewById<EditText>(R.id.login_phone)
        phone.setText("")
        number.forEach { phone.text.append(it) }
        return phone
    }

    /** Logs in with a Norwegian [number] (no +47) and waits for the screen that follows. */
    fun <T : Activity> logIn(number: String, next: Class<T>): T {
        val login = startAtLogin()
        enterPhone(login, 0, number)
        click(login, R.id.login_button)
        return open(next)
    }

    /** Runs the main looper for a moment, e.g. for a layout pass. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** The edit text of the text input layout [id]. */
    fun input(activity: Activity, id: Int): EditText = activity.findViewById<TextInputLayout>(id).editText!!

    /** The message of the snackbar shown, or null. */
    fun snack(activity: Activity): String? = activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
}
