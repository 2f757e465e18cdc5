/*
 * Runs the sign-up step where the user types a received code and can ask for a new one. onCreate
 * reads the phone number and dialling code from the arguments that newIntance built. onViewCreated
 * finds the views, wires the resend button, the underlined terms link and the back arrow, and
 * hands the submit button and code field to the LoginFragment base class. On each text change the
 * base class enables or dims the button, and on a valid click it calls publishEvent, which passes
 * the typed code to SignUpActivity. Resend posts the number to the backend through CallExecution,
 * and its success and failure callbacks hide the progress bar on the UI thread.
 */
package no.midatix.bikbok.signup.fragment

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.google.gson.JsonObject

import no.midatix.bikbok.R
import no.midatix.bikbok.common.PhoneFormat.PhoneFormatter
import no.midatix.bikbok.common.countryCodeFromPhoneNumber
import no.midatix.bikbok.common.extensions.isNotBlank
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.common.view.TermsWebViewActivity
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.bikbok.signup.SignUpActivity

import org.jetbrains.anko.support.v4.startActivity

class ConfirmationFragment : LoginFragment() {

    private var phone: String? = null
    /**
     * Dialling code from the arguments, read both by requestPassword and by the terms link; it
     * stays null when no arguments were set.
     */
    private var codePhone: String? = null

    private var validationCode: Button? = null
    private var code: TextInputLayout? = null
    private var backArrow: ImageButton? = null
    private var link: TextView? = null
    private var resend: Button? = null
    private var progress: ProgressBar? = null
    private var root: ScrollView? = null

    companion object {
        /**
         * The Bundle keys match the ones onCreate reads, and fragment arguments are kept when the
         * fragment is recreated.
         */
        fun newIntance(phoneNumber: String?, code: String?): ConfirmationFragment {
            val f = ConfirmationFragment()
            val args = Bundle()
            args.putString(LoginActivity.NUMBER, phoneNumber)
            args.putString(LoginActivity.CODE, code)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments both fields stay null.
        arguments?.let {
            phone = it.getString(LoginActivity.NUMBER)
            codePhone = it.getString(LoginActivity.CODE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val currentView = inflater.run {
            inflate(R.layout.fragment_confirmation, container, false)
        }
        return currentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Some of the views come from the resources of the hyper.no.bikbok package
        validationCode = view?.let { it.findViewById<View>(R.id.validation_code) as Button }
        code = view?.let { it.findViewById<View>(R.id.code) as TextInputLayout }
        backArrow = view?.let { it.findViewById<View>(hyper.no.bikbok.R.id.back_arrow) as ImageButton }
        link = view?.let { it.findViewById<View>(R.id.link) as TextView }
        resend = view?.let { it.findViewById<View>(hyper.no.bikbok.R.id.confirmation_resend) as Button }
        progress = view?.let { it.findViewById<View>(hyper.no.bikbok.R.id.confirmation_progress) as ProgressBar }
        root = view?.let { it.findViewById<View>(hyper.no.bikbok.R.id.root_confirmation) as ScrollView }

        // The progress bar stays visible until onSucces or onFail hides it.
        resend?.setOnClickListener {
            progress?.visibility = View.VISIBLE
            requestPassword()
        }

        // Registering with the base class makes clicks run isFormValid and then publishEvent, and
        // any edit to the code field re-evaluates shouldEnableValidationButton.
        setValidationButton(validationCode)
        setFieldsToWatch(listOf(code))
        link?.let { textView ->
            textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            textView.setOnClickListener {
                // If no country code can be derived from the stored dialling code, the click does
                // nothing.
                val countryCode = countryCodeFromPhoneNumber(codePhone)
                if (countryCode != null) {
                    startActivity<TermsWebViewActivity>("countryCode" to countryCode)
                }
            }
        }
        backArrow?.setOnClickListener {
            back()
        }
    }

    override fun shouldEnableValidationButton(): Boolean {
        return code.isNotBlank()
    }

    override fun isFormValid(): Boolean {
        // True when the field's text has at least one character, and false when the layout, its
        // edit text or its text is null.
        return code?.editText?.text?.isNotEmpty() == true
    }

    /**
     * The cast needs the host activity to be a SignUpActivity, otherwise it throws
     * ClassCastException.
     */
    override fun publishEvent() {
        MixPanelManager(activity.applicationContext).sendVerifyEvent()
        (activity as SignUpActivity).confirmationObserver(code?.editText?.text.toString())
    }

    private fun requestPassword() {
        // With no activity attached, no request is sent.
        activity?.let {
            val json = JsonObject()
            // The number sent is the stored dialling code, which carries its "+", then the
            // formatter's raw number. For example, "+47" and "12345678" give "+4712345678".
            json.addProperty("phone", "$codePhone" + PhoneFormatter.getRawNumber())
            progress?.visibility = View.VISIBLE
            // Both callbacks are registered before execute starts the call.
            CallExecution<JsonApiContainer>(it)
                    .call(Backend(it).api.requestPassword(json))
                    .onSuccess { _, _ ->
                        onSucces()
                    }
                    .onFailure { message, _ ->
                        onFail(message)
                    }
                    .execute()
        }
    }

    private fun onSucces() {
        // View changes must happen on the UI thread, so the update is posted there.
        activity?.runOnUiThread {
            progress?.visibility = View.GONE
        }
    }

    /**
     * Reports the failure message to analytics, hides the keyboard using the submit button's
     * window token, hides the progress bar, and shows the message in a long Snackbar anchored to
     * the root scroll view.
     */
    private fun onFail(message: String) {
        activity?.let {
            MixPanelManager(it).sendAuthFailedEvent(message)
            it.runOnUiThread {
                val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(validationCode?.windowToken, 0)
                progress?.visibility = View.GONE
                root?.let { scrollView ->
                    Snackbar.make(scrollView, message, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }
}
