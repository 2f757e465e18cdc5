package no.midatix.bikbok.storefinder.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import no.midatix.bikbok.R
import no.midatix.bikbok.storefinder.model.Store

/**
 * A row of the store list: the store's name and its address.
 */
class FinderListItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun bindView(store: Store) {
        findViewById<TextView>(R.id.name).text = store.name
        findViewById<TextView>(R.id.address).text = "${store.address}, ${store.zipCode} ${store.city}"
    }
}
