/*
 * Runs the sign-up step that collects a phone number and an email address. The phone field is
 * pre-filled from PhoneFormatter.formattedNumber. The LoginFragment base class enables the submit
 * button only while both fields are non-blank and the email matches Patterns.EMAIL_ADDRESS. A
 * valid click sends an analytics event and passes both values to SignUpActivity.contactObserver.
 */
package no.midatix.bikbok.signup.fragment

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import no.midatix.bikbok.R
import no.midatix.bikbok.common.PhoneFormat.PhoneFormatter
import no.midatix.bikbok.common.extensions.getStringContent
import no.midatix.bikbok.common.extensions.isNotBlank
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.signup.SignUpActivity

class ContactFragment : LoginFragment() {

    private var phoneNumberValue: String? = null
    private var validationContact: Button? = null
    private var phoneNumber: TextInputLayout? = null
    private var emailInput: TextInputLayout? = null
    private var backArrow: ImageButton? = null

    companion object {
        fun newIntance(phoneNumber: String?): ContactFragment {
            val f = ContactFragment()
            val args = Bundle()
            args.putString(LoginActivity.NUMBER, phoneNumber)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the field stays null.
        arguments?.let {
            phoneNumberValue = it.getString(LoginActivity.NUMBER)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val currentView = inflater.run {
            inflate(R.layout.fragment_contact, container, false)
        }
        return currentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backArrow = view?.let { it.findViewById<View>(hyper.no.bikbok.R.id.back_arrow) as ImageButton }
        phoneNumber = view?.let { it.findViewById<View>(R.id.phone_number) as TextInputLayout }
        emailInput = view?.let { it.findViewById<View>(R.id.email) as TextInputLayout }
        validationContact = view?.let { it.findViewById<View>(R.id.validation_contact) as Button }
        // The fields are watched before the phone field is pre-filled, so that setText fires the
        // watcher and the button state is evaluated right away.
        setValidationButton(validationContact)
        setFieldsToWatch(listOf(phoneNumber, emailInput))
        backArrow?.setOnClickListener {
            back()
        }
        phoneNumber?.editText?.setText(PhoneFormatter.formattedNumber)
    }

    override fun shouldEnableValidationButton(): Boolean {
        return phoneNumber.isNotBlank() && emailInput.isNotBlank()
                && isValidEmail(emailInput?.editText?.text.toString())
    }

    override fun publishEvent() {
        // The cast needs the host activity to be a SignUpActivity, otherwise it throws
        // ClassCastException.
        MixPanelManager(activity.applicationContext).sendReachMeEvent()
        (activity as SignUpActivity).contactObserver(phoneNumber.getStringContent(), emailInput.getStringContent())
    }

    override fun isFormValid(): Boolean {
        // Unlike shouldEnableValidationButton, this does not check the email pattern, so a click
        // reaches publishEvent whenever both fields are non-blank.
        return phoneNumber.isNotBlank() && emailInput.isNotBlank()
    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        // A null input returns false before the matcher runs.
        if (target == null) {
            return false
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }
}
