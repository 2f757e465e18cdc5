/*
 * Provides the base for the sign-up steps. A subclass registers its submit button and its input
 * fields. One shared watcher re-evaluates shouldEnableValidationButton on every text change and
 * enables or dims the button. A click publishes only when isFormValid holds, and
 * setValidationButton must run before any text change for the toggling to reach the button.
 */
package no.midatix.bikbok.signup.fragment

import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

import no.midatix.bikbok.signup.SignUpActivity

abstract class LoginFragment : Fragment() {

    private var validation: Button? = null
    /**
     * One watcher instance is shared by every watched field.
     */
    private val textListener = EditTextChangedWatcher()

    abstract fun isFormValid(): Boolean

    abstract fun publishEvent()

    /**
     * With this default, a subclass that does not override it has its button disabled after the
     * first text change.
     */
    open fun shouldEnableValidationButton(): Boolean {
        return false
    }

    protected fun enableValidationButton(condition: Boolean) {
        if (condition) {
            validation?.isEnabled = true
            validation?.alpha = 1f
        } else {
            validation?.isEnabled = false
            // Disabled buttons are dimmed to 10% opacity.
            validation?.alpha = 0.1f
        }
    }

    protected fun back() {
        (activity as SignUpActivity).back()
    }

    protected fun setValidationButton(button: Button?) {
        validation = button
        validation?.setOnClickListener {
            if (isFormValid()) {
                publishEvent()
            }
        }
    }

    protected fun setFieldsToWatch(fields: List<TextInputLayout?>) {
        // Null entries and layouts without an edit text are skipped.
        for (field in fields) {
            field?.editText?.addTextChangedListener(textListener)
        }
    }


    protected inner class EditTextChangedWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // This runs for each change in any watched field.
            enableValidationButton(shouldEnableValidationButton())
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }
}
