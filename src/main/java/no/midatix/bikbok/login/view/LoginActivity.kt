/*
 * Collects a country code and phone number and asks the presenter to request a password for them.
 * The phone field's formatting watcher follows the country chosen in the spinner, starting from
 * the SIM card's country, and is swapped whenever the selection changes. The presenter answers
 * through RequiredLoginViewOps. A 200 response leads to ConfirmationActivity and any other code to
 * SignUpActivity, and both carry the user id, code and number under the companion's keys. Failures
 * show a Snackbar.
 */
package no.midatix.bikbok.login.view

import android.content.Intent
import android.os.Bundle
import android.text.TextWatcher
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Spinner
import com.github.salomonbrys.kodein.android.KodeinAppCompatActivity
import com.github.salomonbrys.kodein.with
import com.github.salomonbrys.kodein.instance
import no.midatix.bikbok.R
import no.midatix.bikbok.common.PhoneFormat.PhoneFormatter
import no.midatix.bikbok.common.extensions.withExtras
import no.midatix.bikbok.login.presenter.ProvidedLoginPresenterOps
import no.midatix.bikbok.signup.SignUpActivity

class LoginActivity : KodeinAppCompatActivity(), RequiredLoginViewOps {

  /**
   * These are the extra keys shared with ConfirmationActivity, which reads the same constants back
   * from its intent.
   */
  companion object {
    val ID = "LoginActivity.ID"
    val NUMBER = "LoginActivity.NUMBER"
    val CODE = "LoginActivity.CODE"
  }

  private val presenter: ProvidedLoginPresenterOps by with(this).instance()

  /**
   * The phone field's formatting watcher, replaced when another country is picked.
   */
  private var phoneFormatting: TextWatcher? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)
    /* Set text format with the sim card country code */
    val defaultCountryCode = presenter.getSimCardCountryCode()
    // The SIM card's country is applied first, and the spinner listener below replaces it once an
    // item is selected.
    setPhoneFormatting(defaultCountryCode)
    findViewById<Spinner>(R.id.login_code_phone).adapter = presenter.getPhoneCodeArrayAdapter()
    findViewById<Spinner>(R.id.login_code_phone).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onNothingSelected(parent: AdapterView<*>?) {}
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The presenter turns the spinner position into a CountryCode, so the adapter's order and
        // that mapping must agree.
        val countryCodeSelected = presenter.getStringCodeCountry(position)
        setPhoneFormatting(countryCodeSelected)
      }
    }
    findViewById<Button>(R.id.login_button)
            .setOnClickListener {
              // The code is the selected item's text, and the number comes from
              // PhoneFormatter.getRawNumber() rather than from the field's displayed text.
              presenter.getPassWord(findViewById<Spinner>(R.id.login_code_phone).selectedItem.toString(), PhoneFormatter.getRawNumber())
            }
  }

  override fun onPause() {
    super.onPause()
    // Asks the presenter to cancel outstanding calls when the screen leaves the foreground.
    presenter.cancelCalls()
  }

  override fun getActivityContext() = this

  override fun setProgressBarVisible() {
    findViewById<ProgressBar>(R.id.login_progress).visibility = View.VISIBLE
  }

  override fun onSuccessRequestPassword(code: Int, userId: String, countryCode: String, phoneNumber: String) {
    runOnUiThread {
      findViewById<ProgressBar>(R.id.login_progress).visibility = View.INVISIBLE
      // Any code other than 200, e.g. 404, opens sign-up instead of confirmation, and both screens
      // get the same extras.
      val intent = when (code) {
        200 -> Intent(this, ConfirmationActivity::class.java)
        else -> Intent(this, SignUpActivity::class.java)
      }
      intent.putExtras(Bundle().withExtras(
              ID to userId,
              CODE to countryCode,
              NUMBER to phoneNumber))
      startActivity(intent)
      findViewById<ProgressBar>(R.id.login_progress).visibility = View.GONE
    }
  }

  override fun onFailRequestPassword(message: String) {
    runOnUiThread {
      findViewById<ProgressBar>(R.id.login_progress).visibility = View.INVISIBLE
      Snackbar.make(findViewById<FrameLayout>(R.id.root_login), message, Snackbar.LENGTH_LONG).show()
      findViewById<ProgressBar>(R.id.login_progress).visibility = View.GONE
    }
  }

  /**
   * The previous watcher is removed first so that only one formatter stays on the field. On the
   * first call null is passed, which matches no listener.
   */
  private fun setPhoneFormatting(countryCode: PhoneFormatter.CountryCode) {
    findViewById<EditText>(R.id.login_phone).removeTextChangedListener(phoneFormatting)
    // The presenter builds the new watcher for the chosen country and the field it will format.
    phoneFormatting = presenter.getTextFormatter(findViewById(R.id.login_phone), countryCode)
    findViewById<EditText>(R.id.login_phone).addTextChangedListener(phoneFormatting)
    // The formatter starts from the field's text, not from a number typed on an earlier screen.
    PhoneFormatter.format(countryCode, findViewById<EditText>(R.id.login_phone).text.toString())
  }

}
