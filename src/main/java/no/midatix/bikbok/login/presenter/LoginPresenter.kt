/*
 * Runs the phone-number login screen. It builds the country-code dropdown, picks a default country
 * from the SIM, reformats the number as the user types, and posts the number to the backend to
 * request a password. Methods that need a context get it from the view through a weak reference,
 * and return null, fall back to NO, or do nothing once the view is gone. The request started by
 * getPassWord is kept so cancelCalls can stop it. Success passes the returned user id to the view,
 * and failure passes the error message.
 */
package no.midatix.bikbok.login.presenter

import android.content.Context
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText

import com.google.gson.JsonObject

import java.lang.ref.WeakReference

import no.midatix.bikbok.R
import no.midatix.bikbok.common.PhoneFormat.PhoneFormatter
import no.midatix.bikbok.common.PhoneFormat.PhoneFormatter.CountryCode
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.login.view.RequiredLoginViewOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class LoginPresenter(private val view: WeakReference<RequiredLoginViewOps>): ProvidedLoginPresenterOps {
    /**
     * Holds only the latest password request, so a second getPassWord call replaces it and
     * cancelCalls cancels only that one.
     */
    private var call: CallExecution<JsonApiContainer>? = null

    override fun getPhoneCodeArrayAdapter(): ArrayAdapter<String>? {
        val context = view.get()?.getActivityContext()

        if(context != null) {
            return ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line,
                    context.resources.getStringArray(R.array.login_countries_code))
        } else {
            return null
        }
    }

    override fun getSimCardCountryCode(): CountryCode {
        val context = view.get()?.getActivityContext()

        if(context != null) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // SIM ISO codes come in lower case, so they are upper-cased to match the enum names.
            val prop = tm.simCountryIso.toUpperCase()

            // Any code that names no CountryCode makes valueOf throw, and NO is used instead.
            return try {
                CountryCode.valueOf(prop)
            } catch(e: Exception) {
                CountryCode.NO
            }
        } else {
            return CountryCode.NO
        }
    }

    // Use item spinner position to match the supported countryCodes.
    override fun getStringCodeCountry(arrayPosition: Int): CountryCode {
        // Position 0 and any unlisted position fall back to NO. For example, 2 gives FI and 5
        // gives NO.
        return when(arrayPosition) {
            1 -> CountryCode.valueOf("SE")
            2 -> CountryCode.valueOf("FI")
            3 -> CountryCode.valueOf("DE")
            4 -> CountryCode.valueOf("AT")
            else -> CountryCode.valueOf("NO")
        }
    }

    override fun getTextFormatter(editText: EditText, countryCode: CountryCode): TextWatcher {
        return object : TextWatcher {
            /**
             * The last text this watcher produced or saw. Comparing its length with the new text
             * tells typing (longer) from deleting.
             */
            var formated: String = ""

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Only growing text is reformatted, so a deleted separator is not put straight
                // back.
                if(s.toString().length > formated.length) {

                    formated = PhoneFormatter.format(countryCode, s.toString())

                    // setText calls afterTextChanged again. Because the lengths are then equal,
                    // that nested call takes the else branch and the recursion stops.
                    if(editText.text.toString() != formated) {
                        editText.setText(formated)
                    }

                    // Moves the cursor to the end, because setText would otherwise move it away
                    // from the typed position.
                    editText.setSelection(formated.length)
                } else {
                    formated = s.toString()
                    // The formatter keeps the number that is sent, so it follows deletions too.
                    PhoneFormatter.format(countryCode, formated)
                }
            }
        }
    }

    override fun getPassWord(countryCode: String, phoneNumber: String) {
        val context = view.get()?.getActivityContext()

        if(context != null) {
            val mixPanelManager = MixPanelManager(context)
            mixPanelManager.sendLoginEvent()

            // If either part is empty, nothing is sent, although the login event above has already
            // been recorded.
            if (countryCode.isNotEmpty() && phoneNumber.isNotEmpty()) {
                val json = JsonObject()

                // Keep only digits and dots
                val phoneStr = "" + countryCode + phoneNumber
                // Everything except digits and dots is removed before the plus is added. For
                // example, "+47" and "123 45 678" become "+4712345678".
                json.addProperty("phone", "+" + phoneStr.replace("""[^\d.]""".toRegex(), ""))

                view.get()?.setProgressBarVisible()

                call = CallExecution<JsonApiContainer>(context)
                        .call(Backend(context).api.requestPassword(json))
                        .onSuccess { response, status ->
                            onSuccessRequestPassword(response, status, countryCode, phoneNumber)
                        }
                        .onFailure { e, _ -> onFailRequestPassword(e) }
                        .execute()
            }
        }
    }

    override fun cancelCalls() {
        call?.cancel()
    }

    private fun onSuccessRequestPassword(response: JsonApiContainer?, status: Int, countryCode: String, phoneNumber: String) {
        val data = response?.data
        val attributes = data?.attributes
        // A missing data, attributes or user-id gives an empty id, and the view still gets a
        // success callback.
        val userId = attributes?.get("user-id")?.asString ?: ""

        view.get()?.onSuccessRequestPassword(status, userId, countryCode, phoneNumber)
    }

    private fun onFailRequestPassword(message: String) {
        view.get()?.onFailRequestPassword(message)
    }

}
