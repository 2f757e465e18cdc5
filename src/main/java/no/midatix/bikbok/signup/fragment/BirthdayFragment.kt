/*
 * Collects an optional birthday as the last sign-up step and hands it to the hosting
 * SignUpActivity. The field is filled through a date picker, which opens when the field gains
 * focus or is tapped. The base class watches the field to enable the validation button. Validation
 * and skipping both go through publishEvent, which locks the button, shows progress and passes the
 * current text to birthdayObserver.
 */
package no.midatix.bikbok.signup.fragment

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.isNotBlank
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.view.DatePicker
import no.midatix.bikbok.signup.SignUpActivity

class BirthdayFragment : LoginFragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_birthday, container, false)
  }

  override fun onViewCreated(
      rootView: View?,
      savedInstanceState: Bundle?
  ) {
    super.onViewCreated(rootView, savedInstanceState)

    // The button and the watched field are registered with the base class, which uses
    // shouldEnableValidationButton to toggle the button.
    this.setValidationButton(view!!.findViewById<Button>(R.id.validation_birthday))
    this.setFieldsToWatch(listOf(view!!.findViewById<TextInputLayout>(R.id.birthday)))

    // Opening the picker on focus as well as on click means the first tap, which only focuses the
    // field, still shows it.
    view!!.findViewById<TextInputLayout>(R.id.birthday).editText?.setOnFocusChangeListener { _, hasFocus ->
      if (hasFocus) {
        displayPicker()
      }
    }

    view!!.findViewById<TextInputLayout>(R.id.birthday).editText?.setOnClickListener {
      displayPicker()
    }

    view!!.findViewById<ImageButton>(R.id.back_arrow).setOnClickListener {
      back()
    }


    //  Skip this step analytics event
    view!!.findViewById<Button>(R.id.skip_birthday).setOnClickListener {
      // Skipping sends the skip event and then publishEvent, which also sends the birthday event;
      // with blank text, the activity leaves out the birthday.
      MixPanelManager(activity!!.applicationContext).sendSkipThisStepEvent()
      publishEvent()
    }
  }


  override fun shouldEnableValidationButton(): Boolean {
    return view!!.findViewById<TextInputLayout>(R.id.birthday).isNotBlank()
  }

  override fun isFormValid(): Boolean {
    return view!!.findViewById<TextInputLayout>(R.id.birthday).isNotBlank()
  }

  override fun publishEvent() {
    // The button is disabled so it cannot submit again while the profile update runs.
    view!!.findViewById<Button>(R.id.validation_birthday).isEnabled = false
    view!!.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
    // The cast requires that the host activity is a SignUpActivity.
    MixPanelManager(activity!!.applicationContext).sendProfileBirthdayEvent()
    (activity as SignUpActivity).birthdayObserver(view!!.findViewById<TextInputLayout>(R.id
        .birthday).editText?.text.toString())
  }

  private fun displayPicker() {
    // The picker gets the field's edit text and is shown under this class's simple name as its
    // fragment tag.
    val datePicker = DatePicker(view!!.findViewById<TextInputLayout>(R.id.birthday).editText)
    datePicker.show(fragmentManager, this.javaClass.simpleName)
  }

}
