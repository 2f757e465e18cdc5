package no.midatix.bikbok

import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import no.midatix.bikbok.maincontainer.view.MainContainerActivity

/** Taps the drawer [row] and waits for the app to show its fragment. */
fun AppTest.openRow(main: MainContainerActivity, row: Int): Fragment {
    val menu = main.findViewById<ListView>(R.id.nav_view_list_items)
    val shown = main.supportFragmentManager.findFragmentById(R.id.fragment_content)
    menu.adapter.getView(row, null, menu).performClick()
    waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragment_content) != shown }
    return main.supportFragmentManager.findFragmentById(R.id.fragment_content)!!
}

/** The texts of the shown text views under [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
