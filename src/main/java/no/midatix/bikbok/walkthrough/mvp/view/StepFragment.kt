/*
 * Shows one walkthrough page built from the arguments that newInstance packs: a background image,
 * a title text (or a title icon when the title is empty), a description and, on the page flagged
 * last, a start button. Tapping that button sets WalkthroughActivity.VISITED to true in
 * preferences and then opens LoginActivity. The companion keys are shared by newInstance, which
 * writes them, and onViewCreated, which reads them.
 */
package no.midatix.bikbok.walkthrough.mvp.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.editPreferences
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.walkthrough.WalkthroughActivity

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

/**
 * Fragment that displays a walk through instruction to the user
 */
class StepFragment : Fragment() {

    companion object {

        val TITLE = "StepFragment.TITLE"
        val DESCRIPTION = "StepFragment.DESCRIPTION"
        val DRAWABLE = "StepFragment.DRAWABLE"
        val IS_LAST = "StepFragment.IS_LAST"

        /**
         * Values travel in the fragment's argument Bundle because the framework recreates
         * fragments through the no-arg constructor and keeps only their arguments.
         */
        fun newInstance(
                title: String,
                description: String,
                drawable: Int,
                isLast: Boolean
        ): StepFragment {
            return StepFragment().withArguments(
                    TITLE to title,
                    DESCRIPTION to description,
                    DRAWABLE to drawable,
                    IS_LAST to isLast
            )
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_step, container, false)
        return view
    }

    /**
     * Runs after onCreateView, so getView() returns the inflated layout. The arguments must have
     * been set by newInstance.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val bundle = arguments
        val background = getView().findViewById<ImageView>(R.id.step_background)
        background?.setImageResource(bundle.getInt(DRAWABLE))

        val title = bundle.getString(TITLE)
        // Each branch sets the visibility of both the icon and the title text, so exactly one of
        // them shows.
        if (title.isEmpty()) {
            getView().findViewById<ImageView>(R.id.step_title_icon).visibility = View.VISIBLE
            getView().findViewById<TextView>(R.id.step_title).visibility = View.GONE
        } else {
            getView().findViewById<TextView>(R.id.step_title).text = title
            getView().findViewById<ImageView>(R.id.step_title_icon).visibility = View.GONE
            getView().findViewById<TextView>(R.id.step_title).visibility = View.VISIBLE
        }

        val description = bundle.getString(DESCRIPTION)
        getView().findViewById<TextView>(R.id.step_description).text = description

        // Defaults to false when the key is absent, so only a page built with isLast true shows
        // the start button.
        if (bundle.getBoolean(IS_LAST, false)) {
            getView().findViewById<Button>(R.id.step_start).visibility = View.VISIBLE
            getView().findViewById<Button>(R.id.step_start).setOnClickListener {
                // activity is null while the fragment is detached, and then the click does
                // nothing.
                val act = activity
                if (act != null) {
                    act.editPreferences {
                        it.putBoolean(WalkthroughActivity.VISITED, true)
                    }
                    act.startActivity<LoginActivity>()
                }
            }
        }
    }
}
