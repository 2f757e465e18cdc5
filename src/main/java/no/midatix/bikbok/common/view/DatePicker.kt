package no.midatix.bikbok.common.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import java.util.Calendar

import no.midatix.bikbok.common.extensions.toDateString

/**
 * The JvmName avoids a clash between this property's getter and Fragment.getView(). When view is
 * null, the chosen date is not written anywhere. The default gives the no-argument constructor
 * that the framework uses to re-create the dialog after a rotation or a restore.
 */
class DatePicker (@get:JvmName("getView_2") val view: EditText? = null) : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in
        // the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        return object : DatePickerDialog(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth, this, year, month, day ) {
            override fun onStart() {
                super.onStart()

                // Clears the window background so only the Holo dialog frame shows.
                dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }
    }

    override fun onDateSet(picker: android.widget.DatePicker?, year: Int, month: Int, day: Int) {
        if (view != null) {
            // The picker reports months from zero, so 2 is written as 3. The text is
            // day/month/year.
            view.setText("${day.toDateString()}/${(month + 1).toDateString()}/${year}")
        }

        val imm : InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.getWindowToken(), 0);
    }
}
