/*
 * Shows the code-entry step after a phone number is submitted. It reads the user id, country code
 * and number passed from LoginActivity, and hands resend and verify actions to the injected
 * presenter. Each action disables its buttons and shows a spinner before calling the presenter.
 * The presenter answers through the RequiredConfirmationViewOps callbacks, which restore the
 * controls or, after verification, open the main screen. Pending presenter work is cancelled when
 * the screen pauses.
 */
package no.midatix.bikbok.login.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import com.github.salomonbrys.kodein.android.KodeinAppCompatActivity
import com.github.salomonbrys.kodein.with
import com.github.salomonbrys.kodein.instance
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getStringContent
import no.midatix.bikbok.login.presenter.ProvidedConfirmationPresenterOps
import no.midatix.bikbok.maincontainer.view.MainContainerActivity

class ConfirmationActivity : KodeinAppCompatActivity(), RequiredConfirmationViewOps {

  /**
   * Kodein resolves this when it is first read, passing this activity as the argument to the
   * binding.
   */
  private val presenter : ProvidedConfirmationPresenterOps by with(this).instance()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_confirmation)

    // Listeners are attached only when the launching intent carries extras; without extras the
    // back, resend and confirm buttons do nothing.
    intent?.extras?.let {
      val id = it.getString(LoginActivity.ID, "")
      val countryCode = it.getString(LoginActivity.CODE, "")
      val countryNumber = it.getString(LoginActivity.NUMBER)

      findViewById<ImageButton>(R.id.confirmation_back).setOnClickListener {
        finish()
      }

      findViewById<Button>(R.id.confirmation_resend)
            .setOnClickListener {
              // Only the resend button is disabled here, so the confirm button stays usable while
              // a new code is requested.
              findViewById<Button>(R.id.confirmation_resend).isEnabled = false
              findViewById<ProgressBar>(R.id.confirmation_progress).visibility = View.VISIBLE
              // The country code is followed directly by the number with no separator, e.g. code
              // 47 and number 12345678 give 4712345678.
              presenter.requestPassword("$countryCode$countryNumber")
            }

      findViewById<Button>(R.id.confirmation_button)
            .setOnClickListener {
              findViewById<Button>(R.id.confirmation_resend).isEnabled = false
              findViewById<Button>(R.id.confirmation_button).isEnabled = false
              val imm = getSystemService (Context.INPUT_METHOD_SERVICE) as InputMethodManager
              // Closes the soft keyboard before the request; hideSoftInputFromWindow needs a token
              // from a view in this window, here the confirm button's.
              imm.hideSoftInputFromWindow(findViewById<Button>(R.id.confirmation_button).windowToken, 0)
              findViewById<ProgressBar>(R.id.confirmation_progress).visibility = View.VISIBLE
              presenter.verifyPassword(id, findViewById<TextInputLayout>(R.id.confirmation_code).getStringContent())
            }
    }
  }

  override fun onPause() {
    super.onPause()
    // Asks the presenter to cancel any resend or verify call still running when the screen leaves
    // the foreground.
    presenter.cancelRequest()
  }

  override fun getActivityContext() = this

  override fun onSuccessRequestPassword() {
    // runOnUiThread lets the presenter call back from any thread, because views may only be
    // changed on the main thread.
    runOnUiThread {
      findViewById<Button>(R.id.confirmation_resend).isEnabled = true
      findViewById<ProgressBar>(R.id.confirmation_progress).visibility = View.GONE
    }
  }

  /**
   * Resend and verify share this failure path: it re-enables both buttons, hides the spinner and
   * shows the message in a long Snackbar.
   */
  override fun onFail(message: String) {
    runOnUiThread {
      findViewById<Button>(R.id.confirmation_resend).isEnabled = true
      findViewById<Button>(R.id.confirmation_button).isEnabled = true
      findViewById<ProgressBar>(R.id.confirmation_progress).visibility = View.GONE
      Snackbar.make(findViewById<FrameLayout>(R.id.root_confirmation), message, Snackbar.LENGTH_LONG).show()
    }
  }

  override fun onSuccessVerifyPassword() {
    findViewById<Button>(R.id.confirmation_resend).isEnabled = true
    findViewById<Button>(R.id.confirmation_button).isEnabled = true
    findViewById<ProgressBar>(R.id.confirmation_progress).visibility = View.GONE
    val intent = Intent(this@ConfirmationActivity, MainContainerActivity::class.java)
    // CLEAR_TASK together with NEW_TASK starts the main screen in a fresh task and removes login
    // and confirmation from the back stack, so Back cannot return to them.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
  }

}
