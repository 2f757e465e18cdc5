/*
 * Loads stores from the backend once, sorts them with stores whose country code matches `country`
 * first, and hands them to the attached view. `storeList` holds the full loaded set, while
 * `presentlist` holds what was last shown: either that same list or a case-insensitive search
 * subset. `startPresenting` shows `presentlist` again if data is already loaded, and otherwise
 * starts the network call. Parsing runs on a new thread, and the result is posted to the view's UI
 * thread before both lists are replaced and shown. `setView` can swap or clear the view; while it
 * is null, presenting and error snackbars are skipped.
 */
package no.midatix.bikbok.storefinder.presenter

import android.content.Context
import android.support.design.widget.Snackbar

import com.google.gson.Gson

import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.bikbok.storefinder.model.Store
import no.midatix.bikbok.storefinder.ui.view.FinderContentView
import no.midatix.bikbok.storefinder.util.Util

/**
 * Handles list of Store logic, connecting with Backend to fetch stores and presenting them to the view.
 */

class StoreFinderPresenter(context: Context, internal var country: String, contentView: FinderContentView?) {

    private val context: Context = context
    /**
     * Nullable so the presenter can outlive its view; every use goes through a safe call or null
     * check.
     */
    private var view: FinderContentView? = contentView
    lateinit var storeList: ArrayList<Store>
        private set
    /**
     * Either the same instance as storeList or a filtered copy, and it is the list every
     * presentView call receives here.
     */
    private var presentlist = ArrayList<Store>()
    private var call: CallExecution<JsonApiContainer>? = null

    init {
        // Starts empty so the first startPresenting goes to fetchStores.
        storeList = ArrayList<Store>()
    }

    /**
     * Reuses presentlist when data exists, so an active search filter survives re-presenting, for
     * example after setView attaches a new view.
     */
    fun startPresenting() {
        //if storeList still empty then fetch from backend
        if (!storeList.isEmpty()) {
            presentView(presentlist)
        } else {
            fetchStores()
        }
    }

    fun setView(contentView: FinderContentView?) {
        view = contentView
    }

    fun applySearch(search: String) {
        // An empty query shares storeList itself; otherwise a new list keeps stores whose
        // searchTag contains the text ignoring case, so "osl" matches a tag "Oslo City".
        if (search.length == 0) {
            presentlist = storeList
        } else {
            presentlist = ArrayList<Store>()
            for (s in storeList) {
                if (s.searchTag.contains(search, ignoreCase = true)) {
                    presentlist.add(s)
                }
            }
        }
        presentView(presentlist)
    }

    private fun fetchStores() {
        // Success passes the container and failure passes the message, and both callbacks ignore
        // the integer argument.
        call = CallExecution<JsonApiContainer>(context)
                .call(Backend(context).api.getStores())
                .onSuccess { jsonApiContainer : JsonApiContainer, _ : Int -> onSuccessStore(jsonApiContainer) }
                .onFailure{ message : String, _ : Int -> onFailStore(message) }
                .execute()
    }

    internal fun presentView(storeList: List<Store>) {
        view?.present(storeList)
    }

    private fun onSuccessStore(container: JsonApiContainer) {
        // Cleared at once; it stays empty until the posted Runnable below assigns the parsed list.
        storeList = ArrayList<Store>()


        Thread(object : Runnable {
            private var tempStoreList = ArrayList<Store>()
            internal var otherCountry = ArrayList<Store>()

            override fun run() {

                val list = container.arrayOfData
                if (list != null) {
                    for (data in list) {
                        //data json string into store
                        val store = Gson().fromJson(data.attributes, Store::class.java)

                        //sort List by current country
                        if (country.toLowerCase() == store.countryCode!!.toLowerCase()) {
                            tempStoreList.add(store)
                        } else {
                            otherCountry.add(store)
                        }

                        //sort by alphabet
                        otherCountry = Util.sortStoreAlphabet(otherCountry)
                        tempStoreList = Util.sortStoreAlphabet(tempStoreList)
                    }
                }

                // Local stores come first, then all others, each group in alphabetical order.
                val fullList = ArrayList<Store>()
                fullList.addAll(tempStoreList)
                fullList.addAll(otherCountry)
                // Posting to the view moves the state change and the view update onto its UI
                // thread; with no view, nothing is assigned.
                view?.getView()?.post(object: Runnable {
                    override fun run() {
                        storeList = fullList
                        presentlist = fullList
                        presentView(presentlist)
                    }
                })
            }
        }).start()
    }

    private fun onFailStore(message: String) {
        if(view != null) {
            // Shows the backend error message in a long Snackbar anchored to the view.
            Snackbar.make(view!!.getView(), message, Snackbar.LENGTH_LONG).show()
        }
    }
}
