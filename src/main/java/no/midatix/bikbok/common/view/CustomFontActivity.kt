package no.midatix.bikbok.common.view

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.salomonbrys.kodein.android.KodeinAppCompatActivity

import no.midatix.bikbok.common.extensions.setTypeface

/**
 * Base activity of the app's screens. It is Kodein-injected, and sets the app's fonts from the
 * assets on every text view of its content: bold text in Raleway Bold, other text in Raleway Light.
 */
abstract class CustomFontActivity : KodeinAppCompatActivity() {

    override fun onContentChanged() {
        super.onContentChanged()
        applyFont(findViewById(android.R.id.content))
    }

    private fun applyFont(view: View) {
        when (view) {
            is TextView -> view.setTypeface(if (view.typeface?.style == Typeface.BOLD) BOLD_FONT else LIGHT_FONT)
            is ViewGroup -> (0 until view.childCount).forEach { applyFont(view.getChildAt(it)) }
        }
    }

    companion object {
        private const val BOLD_FONT = "fonts/Raleway-Bold.ttf"
        private const val LIGHT_FONT = "fonts/Raleway-Light.ttf"
    }
}
