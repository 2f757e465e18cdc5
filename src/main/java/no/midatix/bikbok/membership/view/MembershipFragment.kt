/*
 * Hosts the membership card list with pull-to-refresh, a toolbar and a navigation drawer toggle,
 * and acts as the view side of a presenter that is assigned from outside. Loads start when the
 * view is created, on swipe, and on resume after an interrupted load. The presenter answers
 * through onSuccessGetMembershipCards or onFailGetMembershipCards, and both of these clear the
 * refresh spinner. The list adapter passes count, creation and binding to the presenter, so the
 * data lives there.
 */
package no.midatix.bikbok.membership.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import no.midatix.bikbok.R
import no.midatix.bikbok.membership.presenter.ProvidedMembershipPresenterOps
import no.midatix.bikbok.membership.presenter.delegate.CardViewHolder

import org.jetbrains.anko.find

class MembershipFragment: Fragment(), RequiredMembershipViewOps, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned from outside; while it is null, every call to it is skipped and the list reports
     * zero items.
     */
    var presenter: ProvidedMembershipPresenterOps? = null

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter?.getMembershipCards()
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                .setOnRefreshListener(this)
        // The spinner stays on until a success or failure callback clears it, and onPause relies
        // on this to detect a pending load.
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                .setRefreshing(true)
        setToolbar()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_membership, container, false)
    }

    /**
     * Set when onPause cancels a load that had not answered, so that onResume starts it again.
     */
    private var reloadOnResume = false

    override fun onResume() {
        super.onResume()
        if (reloadOnResume) {
            reloadOnResume = false
            presenter?.getMembershipCards()
        }
    }

    override fun onPause() {
        // The spinner is still on only if neither callback has answered yet.
        reloadOnResume = view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing == true
        // Cancelled on every pause; a load that was still pending is restarted in onResume.
        presenter?.cancelRequest()
        super.onPause()
    }

    override fun onRefresh() {
        presenter?.getMembershipCards()
    }

    override fun getActivityContext(): Context {
        return activity
    }

    override fun onSuccessGetMembershipCards() {
        setAdapter()
    }

    override fun onFailGetMembershipCards(message: String) {
        // The snackbar is shown only if the layout has a view with the id root.
        view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        view!!.findViewById<CoordinatorLayout>(R.id.root)?.let { layout ->
            Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun goToDetail(intent: Intent) {
        startActivity(intent)
    }

    override fun goToDetailWithTransition(intent: Intent, view: View, name: String) {
        activity?.let { activity ->
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, name)
            startActivity(intent, options.toBundle())
        }
    }

    private fun setToolbar() {
        activity?.let { activity ->
            view!!.findViewById<Toolbar>(R.id.toolbar).title = ""
            view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.navigation_icon)
            (activity as AppCompatActivity).setSupportActionBar(view!!.findViewById<Toolbar>(R.id.toolbar))

            // The drawer belongs to the activity's layout, so it is found on the activity, not on
            // the fragment's view.
            val drawer = activity.find<DrawerLayout>(hyper.no.bikbok.R.id.drawer_layout)
            val toggle = ActionBarDrawerToggle(activity, drawer, view!!.findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            // With the indicator off, the toolbar shows navigation_icon, and clicks on it reach
            // the listener set below, which opens the drawer from the start edge.
            toggle.isDrawerIndicatorEnabled = false

            drawer.addDrawerListener(toggle)
            toggle.syncState()
            toggle.setToolbarNavigationClickListener { drawer.openDrawer(GravityCompat.START) }
        }
    }

    /**
     * A new adapter is set on each success, so the list reads all items from the presenter again.
     */
    private fun setAdapter() {
        activity?.let { activity ->
            view!!.findViewById<RecyclerView>(R.id.recycler)
                    .layoutManager = LinearLayoutManager(activity)
            view!!.findViewById<RecyclerView>(R.id.recycler)
                    .adapter = MembershipAdapter()
            view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                    .isRefreshing = false
        }
    }

    /**
     * Inner class, so each call reads the fragment's current presenter.
     */
    private inner class MembershipAdapter : RecyclerView.Adapter<CardViewHolder>() {
        override fun getItemCount(): Int {
            return presenter?.getItemCount() ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder? {
            return presenter?.onCreateViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            presenter?.onBindViewHolder(holder, position)
        }
    }
}
