package no.midatix.bikbok.storefinder.util

import no.midatix.bikbok.storefinder.model.Store

object Util {

    /**
     * The stores ordered by name, ignoring case.
     */
    fun sortStoreAlphabet(stores: ArrayList<Store>): ArrayList<Store> =
            ArrayList(stores.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }))
}
