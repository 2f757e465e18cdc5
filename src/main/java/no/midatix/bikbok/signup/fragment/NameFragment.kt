/*
 * Collects a first and last name on a sign-up screen. Once the layout is inflated, the views are
 * looked up and given to the base fragment as its validation button and watched fields. The
 * overrides supply the enable check, the validity check and the publish step that the base class
 * declares.
 */
package no.midatix.bikbok.signup.fragment

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getStringContent
import no.midatix.bikbok.common.extensions.isNotBlank
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.signup.SignUpActivity

class NameFragment : LoginFragment() {

    // Views
    private var backArrow: ImageButton? = null
    private var validationName: Button? = null
    private var firstName: TextInputLayout? = null
    private var lastName: TextInputLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_name, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // the back arrow id comes from the hyper.no.bikbok resource class
        backArrow = view?.let { it.findViewById(hyper.no.bikbok.R.id.back_arrow) as ImageButton }
        validationName = view?.let { it.findViewById(R.id.validation_name) as Button }
        firstName = view?.let { it.findViewById(R.id.first_name) as TextInputLayout }
        lastName = view?.let { it.findViewById(R.id.last_name) as TextInputLayout }

        setValidationButton(validationName)
        setFieldsToWatch(listOf(firstName, lastName))

        backArrow?.setOnClickListener { back() }
    }

    /**
     * The button is enabled only when both fields pass the isNotBlank extension.
     */
    override fun shouldEnableValidationButton() = firstName.isNotBlank() && lastName.isNotBlank()

    override fun publishEvent() {
        // activity!! throws if the fragment is not attached when this runs.
        val context = activity!!.applicationContext
        // The analytics event is sent first, then the names go to SignUpActivity, last name before
        // first name; the cast throws if the host is another activity.
        MixPanelManager(context).sendProfileNameEvent()
        (activity as SignUpActivity).nameObserver(lastName.getStringContent(), firstName.getStringContent())
    }

    override fun isFormValid(): Boolean {
        // A null layout, edit text or text counts as length 0. Only raw length is checked, so a
        // field holding just spaces still passes here.
        val firstNameCount = firstName?.editText?.text?.length ?: 0
        val lastNameCount = lastName?.editText?.text?.length ?: 0
        return firstNameCount > 0 && lastNameCount > 0
    }
}
