/*
 * Shows stores as rows of a ListView. The constructor attaches an inner ArrayAdapter to the given
 * list, and present() replaces the adapter's contents with the new list. For each position, the
 * adapter reuses or inflates a FinderListItemView row and binds that store to it.
 */
package no.midatix.bikbok.storefinder.ui.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import java.util.logging.Logger

import no.midatix.bikbok.R
import no.midatix.bikbok.storefinder.model.Store

class FinderListContentView(context: Context, private var listView: ListView): FinderContentView
{
    private val LOG = Logger.getLogger(FinderListContentView::class.java.name)

    private var adapter = ListArrayAdapter(context)

    init
    {
        listView.adapter = adapter
    }

    override fun present(storeList: List<Store>)
    {
        LOG.warning("present = ${storeList.size}")
        adapter.clear()
        adapter.addAll(storeList)

        adapter.notifyDataSetChanged()
    }

    override fun getView(): View
    {
        return listView
    }

    // getView is overridden, so the list's rows never come from the -1 layout id passed here.
    inner class ListArrayAdapter(context: Context): ArrayAdapter<Store>(context, -1)
    {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View?
        {
            // A recycled row is reused as is; otherwise the row layout is inflated, and its root
            // must be a FinderListItemView for the cast below to succeed.
            val view = convertView ?: inflater.inflate(R.layout.view_store_finder_list_content, null)
            (view as FinderListItemView).bindView(getItem(position)!!)

            return view
        }
    }
}
