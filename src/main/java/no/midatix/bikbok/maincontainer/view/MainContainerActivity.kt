/*
 * Hosts a navigation drawer and swaps one content fragment at a time into the fragment_content
 * container, based on the drawer position the user picks. The drawer rows take their enabled
 * state, view type and views from the presenter. The activity keeps selectedFragment, the current
 * drawer position, which getFragment, the click handler and the adapter all read or write.
 * onCreate chooses the first fragment from an intent extra, onResume reloads the profile, onPause
 * cancels presenter calls and onDestroy flushes Mixpanel. The view-interface overrides show the
 * opt-in and offers dialogs.
 */
package no.midatix.bikbok.maincontainer.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.with

import kotlinx.android.synthetic.main.activity_main_container.*

import org.jetbrains.anko.intentFor

import no.midatix.bikbok.R
import no.midatix.bikbok.common.getProfile
import no.midatix.bikbok.common.extensions.editPreferences
import no.midatix.bikbok.common.extensions.manageFragment
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.common.view.TermsWebViewActivity
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.maincontainer.presenter.ProvidedMainContainerPresenterOps
import no.midatix.bikbok.membership.view.MembershipFragment
import no.midatix.bikbok.profile.ProfileFragment
import no.midatix.bikbok.rewards.view.RewardsFragment
import no.midatix.bikbok.storefinder.ui.fragment.StoreFinderFragment
import no.midatix.memoryorm.Memory

class MainContainerActivity : CustomFontActivity(), RequiredMainContainerViewOps {
    companion object {
        /**
         * Intent extra holding a drawer position, not a list index. onCreate reads it with a
         * default of 0 and maps it through getFragment, so an unmapped value falls back to the
         * feed.
         */
        val NOTIFICATION_FRAGMENT = "MainContainerActivity.NOTIFICATION_FRAGMENT"
        // Flag to remember if opt-in pop up have already been shown
        val FIRST_VISIT_NEWS = "FeedFragment.FIRST_VISIT_NEWS"
    }

    /**
     * Resolved from Kodein with this activity passed as the binding argument.
     */
    private val presenter: ProvidedMainContainerPresenterOps by with(this).instance()

    private val membershipFragment: MembershipFragment by injector.instance()
    private val feedFragment: FeedFragment by injector.instance()
    private val rewardsFragment: RewardsFragment by injector.instance()
    private val profileFragment: ProfileFragment by injector.instance()
    private val storeFinderFragment: StoreFinderFragment by injector.instance()

    /**
     * The list order is what getFragment's indices rely on: for example, drawer position 5 maps to
     * index 3, which is profileFragment.
     */
    private val fragments
        by lazy { mutableListOf(feedFragment, membershipFragment, rewardsFragment, profileFragment, storeFinderFragment) }

    var menuItemAdapter: MenuItemAdapter? = null
    /**
     * Drawer position, in the range 0 to 6, of the fragment shown. It is passed to the presenter
     * whenever a row view is built.
     */
    private var selectedFragment: Int = 0

    // region Activity Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_container)

        setVersionLabel()

        presenter.appWasOpen()

        // If the presenter returns no titles, no adapter is set and menuItemAdapter stays null;
        // onMenuItemClick handles that with a safe call.
        presenter.getMenuTitleList()?.let { menuTitleList ->
            menuItemAdapter = MenuItemAdapter(this, menuTitleList)
            nav_view_list_items.adapter = menuItemAdapter
        }

        presenter.registerForPush()

        // Menu sign out button
        menu_button_sign_out.setOnClickListener {
            presenter.signOut()
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing removes the signed-in container, so Back from login does not return to it.
            finish()
        }

        // More info button
        menu_button_info.setOnClickListener {
            // The country comes from the stored profile and is null when none is stored.
            startActivity(intentFor<TermsWebViewActivity>("countryCode" to getProfile(this)?.country).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        // Set Initial fragment: the menu position a notification names, else the feed
        selectedFragment = intent.getIntExtra(NOTIFICATION_FRAGMENT, 0)
        // setFragment only queues a replace on the transaction that manageFragment hands in.
        manageFragment { transaction ->
            setFragment(getFragment(selectedFragment), transaction)
        }
    }

    override fun onResume() {
        super.onResume()
        // The profile reload is skipped when the presenter reports a return from the new-card
        // screen.
        if (!presenter.comeFromNewCardActivity())
            presenter.getProfile()
    }

    override fun onPause() {
        super.onPause()
        // Pending presenter calls are cancelled so their results do not reach a paused screen.
        presenter.cancelCalls()
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START))
            drawer_layout.closeDrawer(Gravity.START)
        else
            super.onBackPressed()
    }

    override fun onDestroy() {
        // Buffered Mixpanel events are sent before the activity is torn down.
        presenter.flushMixpanel()
        super.onDestroy()
    }

    override fun getActivityContext() = this

    // endregion

    override fun onMenuItemClick(position: Int) {

        drawer_layout.closeDrawer(Gravity.START)
        selectedFragment = position

        // The swap runs 250 ms after the drawer starts closing.
        Handler().postDelayed({

            // Position 3 opens the web shop URL in a browser and logs an event, but only when a
            // stored profile has an id. Otherwise the lambda returns early, with no fragment
            // change and no menu refresh.
            if (position == 3) {
                val profileInfo: Profile? = Memory(this).fetchFirst(Profile::class.java)
                val profileId: String = profileInfo?.id ?: return@postDelayed

                MixPanelManager(this).sendWebshopEvent(profileId)

                val url = getString(R.string.link_web_shop)
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }

            // For position 3, getFragment falls to its else branch, shows the feed and resets
            // selectedFragment to 0.
            manageFragment { transaction ->
                setFragment(getFragment(position), transaction)
            }

            // Rebuilds the rows so the adapter passes the new selectedFragment to the presenter.
            menuItemAdapter?.notifyDataSetChanged()

        }, 250)
    }

    override fun showOptInAgainDialog() {
        val alertDialog = AlertDialog.Builder(this)
                .setMessage(R.string.profile_delete_join)
                .setPositiveButton(R.string.OK, { _, _ ->
                    presenter.activateProfile()
                })
                .setNegativeButton(R.string.no_thanks, { dialog, _ ->
                    dialog.dismiss()
                }).create()

        alertDialog.show()

        // The message view exists only after show(), so centring must follow it.
        alertDialog.findViewById<TextView>(android.R.id.message)?.gravity = Gravity.CENTER
    }

    // fire pop-up only once
    override fun showOffersPopUp() {
        val dialogView = layoutInflater.inflate(R.layout.view_feed_pop_up_notification, null)
        val smsFromPopUp = dialogView.findViewById<View>(R.id.switch_sms) as SwitchCompat
        val emailFromPopUp = dialogView.findViewById<View>(R.id.switch_email) as SwitchCompat
        val doneFromPopUp = dialogView.findViewById<View>(R.id.popup_done) as Button

        // The flag is written before the dialog appears, so it is stored even if the dialog is
        // dismissed without pressing Done.
        editPreferences { it.putBoolean(FIRST_VISIT_NEWS, false) }

        smsFromPopUp.isChecked = presenter.userSubscribeToSms()
        emailFromPopUp.isChecked = presenter.userSubscribeToEmail()

        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val alert = builder.show()

        doneFromPopUp.setOnClickListener {
            // Disabling the button keeps a quick second tap from sending a second subscription
            // update.
            doneFromPopUp.isEnabled = false
            alert.dismiss()
            presenter.updateUserSubscription(smsFromPopUp.isChecked, emailFromPopUp.isChecked)
        }
    }

    private fun setVersionLabel() {
        val versionLabel = getString(R.string.app_name) + " " + packageManager.getPackageInfo(packageName, 0).versionName
        menu_app_version.text = versionLabel
    }

    /**
     * Positions 1, 2, 5 and 6 map to indices 1 to 4. Any other position, such as 0, 3 or 4, shows
     * the feed and resets selectedFragment to 0, so the menu then treats the feed as selected.
     */
    fun getFragment(position: Int): Fragment {
        when (position) {
            1 -> return fragments[1]
            2 -> return fragments[2]
            5 -> return fragments[3]
            6 -> return fragments[4]
            else -> {
                selectedFragment = 0
                return fragments[0]
            }
        }
    }

    /**
     * Only adds a replace to the caller's transaction and returns it; committing is left to the
     * caller.
     */
    @SuppressLint("CommitTransaction")
    fun setFragment(fragment: Fragment, transaction: FragmentTransaction): FragmentTransaction {
        return transaction.replace(R.id.fragment_content, fragment)
    }

    inner class MenuItemAdapter(val context: Context, val items: List<String>) : BaseAdapter() {

        /**
         * Always seven rows, matching drawer positions 0 to 6 used by getFragment and the position
         * 3 check.
         */
        override fun getCount(): Int = 7
        override fun getItem(i: Int): String = items[i]
        override fun getItemId(i: Int): Long = i.toLong()

        override fun isEnabled(position: Int): Boolean {
            return presenter.isMenuItemEnabled(position)
        }

        override fun getItemViewType(position: Int): Int {
            return presenter.getMenuItemViewType(position)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            // The presenter builds the row without convertView, so a fresh view is built on each
            // call.
            return presenter.getMenuItemView(position, parent, selectedFragment)
        }

    }

}
