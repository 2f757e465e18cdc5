/*
 * Lists what the login view may ask of its presenter: country-code choices, phone formatting, the
 * password request and its cancellation.
 */
package no.midatix.bikbok.login.presenter

import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText

import no.midatix.bikbok.common.PhoneFormat.PhoneFormatter.CountryCode

interface ProvidedLoginPresenterOps {
    fun getPhoneCodeArrayAdapter(): ArrayAdapter<String>?
    fun getSimCardCountryCode(): CountryCode
    fun getStringCodeCountry(arrayPosition: Int): CountryCode
    fun getTextFormatter(editText: EditText, countryCode: CountryCode): TextWatcher
    /**
     * Sends a password request for the country code and number joined together.
     */
    fun getPassWord(countryCode: String, number: String)
    fun cancelCalls()
}
