/*
 * Contract for a store-finder display: present() renders a list of stores and getView() hands back
 * the view that shows them.
 */
package no.midatix.bikbok.storefinder.ui.view

import android.view.View

import no.midatix.bikbok.storefinder.model.Store

interface FinderContentView
{
    fun present(storeList: List<Store>)

    fun getView(): View
}
