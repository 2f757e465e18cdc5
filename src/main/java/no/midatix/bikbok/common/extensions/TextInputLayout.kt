/*
 * Null-tolerant helpers that read the text of a TextInputLayout's inner EditText.
 */
package no.midatix.bikbok.common.extensions

import android.support.design.widget.TextInputLayout

fun TextInputLayout?.isNotBlank(): Boolean {
    return this?.editText?.text?.isNotBlank() ?: false
}

fun TextInputLayout?.getStringContent(): String {
    return this?.editText?.text.toString()
}
