/*
 * Drives the main container screen: it builds the navigation menu rows, fires background requests
 * and analytics, and reacts to a refreshed profile by detecting membership level-ups and choosing
 * which dialog to show. The view is held only weakly, so work that needs a context silently does
 * nothing once the view is gone. getMenuTitleList fills the shared menuItems list that
 * getMenuItemView indexes, so it must be called first. getProfile snapshots the stored points
 * before the model refreshes, and onSuccessGetProfile compares the new points with that snapshot.
 * A level-up opens the new-card screen and sets a flag that comeFromNewCardActivity reports once.
 */
package no.midatix.bikbok.maincontainer.presenter

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.lang.ref.WeakReference

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.readPreference
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.maincontainer.model.ProvidedMainContainerModelOps
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.maincontainer.view.RequiredMainContainerViewOps
import no.midatix.bikbok.membership.model.MembershipCard
import no.midatix.bikbok.membership.presenter.delegate.MembershipCardResources
import no.midatix.bikbok.membership.view.NewMembershipCardActivity
import no.midatix.bikbok.services.notifications.RegistrationIntentService
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.memoryorm.Memory

import org.jetbrains.anko.startActivity

class MainContainerPresenter(private val view: WeakReference<RequiredMainContainerViewOps?>) : ProvidedMainContainerPresenterOps, RequiredMaincontainerPresenterOps {

    /**
     * Both fonts are built from the activity's assets on first access and then reused for the
     * presenter's lifetime.
     */
    private val boldFont by lazy { Typeface.createFromAsset(view.get()?.getActivityContext()?.assets, "fonts/Raleway-Semibold.ttf") }
    private val thinFont by lazy { Typeface.createFromAsset(view.get()?.getActivityContext()?.assets, "fonts/Raleway-Thin.ttf") }
    var model: ProvidedMainContainerModelOps? = null
    /**
     * Points held before the latest profile refresh; written by getProfile and compared in
     * onSuccessGetProfile.
     */
    private var previousPoints = 0
    /**
     * Set when a new-card screen is launched and cleared by the first comeFromNewCardActivity call
     * that sees it.
     */
    private var showNewCardActivity: Boolean = false
    private var call: CallExecution<JsonApiContainer>? = null
    /**
     * Index of the empty divider entry inserted into the menu; resource titles at index 4 and
     * above each move one position later.
     */
    private val SEPARATOR_POSITION = 4
    private var menuItems: MutableList<String> = ArrayList()

    override fun appWasOpen() {
        view.get()?.getActivityContext()?.let {
            // The request is not stored in call, so cancelCalls cannot cancel it.
            CallExecution<JsonApiContainer>(it).call(Backend(it).api.openApp()).execute()
        }
    }
    /**
     * Returns the titles for the menu items.
     *
     * @return the titles for the menu items.
     */
    override fun getMenuTitleList(): MutableList<String>? {
        return view.get()?.getActivityContext()?.let {

            // The list is rebuilt from the resource on each call, so only one divider is ever
            // present. The array needs at least four entries, or the add at index 4 throws.
            menuItems = it.resources.getStringArray(R.array.menu_items).toMutableList()
            menuItems.add(SEPARATOR_POSITION, "")
            menuItems
        }
    }

    override fun isMenuItemEnabled(position: Int): Boolean = position != SEPARATOR_POSITION

    override fun getMenuItemViewType(position: Int): Int {
        return if (position == SEPARATOR_POSITION) {
            R.layout.view_main_container_list_navigation_divider
        } else {
            R.layout.view_main_container_list_navigation_item
        }
    }

    override fun getMenuItemView(position: Int, parent: ViewGroup?, selectedItem: Int): View? {
        return view.get()?.getActivityContext()?.let {
            val viewType = getMenuItemViewType(position)
            val itemView: View = (it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(viewType, parent, false)

            // The selected row is bold and underlined, other rows are thin and clickable, and the
            // divider is made unclickable; the listener below also ignores clicks on the divider
            // position.
            if (position == selectedItem) {
                // menuItems must already be filled by getMenuTitleList, otherwise this index is
                // out of range.
                val item = menuItems[position]
                itemView.setText(item, boldFont, Paint.UNDERLINE_TEXT_FLAG)
            } else if (position != SEPARATOR_POSITION) {
                val item = menuItems[position]
                itemView.setText(item, thinFont, Paint.ANTI_ALIAS_FLAG)
                itemView.isClickable = true
            } else if (position == SEPARATOR_POSITION) {
                itemView.isClickable = false
            }
            itemView.setOnClickListener({
                if (position != SEPARATOR_POSITION) {
                    view.get()?.onMenuItemClick(position)
                }
            })
            itemView
        }
    }

    override fun registerForPush() {
        view.get()?.getActivityContext()?.let {
            val pushToken = TokenStorage(it).getPushToken()

            // Registration starts only when no push token is stored yet.
            if (pushToken.isBlank()) {
                val service = Intent(it, RegistrationIntentService::class.java)
                it.startService(service)
            }
        }
    }

    override fun signOut() {
        // When the view is gone nothing runs, so the stored tokens are kept in that case.
        view.get()?.getActivityContext()?.let {
            TokenStorage(it).clear()
            val mixPanel = MixPanelManager(it)
            mixPanel.logOut()
            mixPanel.sendLogoutEvent()
        }
    }

    private fun View.setText(text: String, font: Typeface, flags: Int) {
        // The inflated layout must contain a TextView with the id item.
        val textView = findViewById(R.id.item) as TextView
        textView.text = text
        textView.paintFlags = flags
        textView.typeface = font
    }

    override fun cancelCalls() {
        call?.cancel()
    }

    override fun activateProfile() {
        // The request is stored so cancelCalls can cancel it; its success and failure handlers do
        // nothing.
        call = view.get()?.getActivityContext()?.let { context ->
            CallExecution<JsonApiContainer>(context).call(Backend(context).api.activateProfile())
                    .onSuccess { _, _ ->
                    }
                    .onFailure { _, _ ->
                    }
                    .execute()
        }
    }

    override fun flushMixpanel() {
        view.get()?.getActivityContext()?.let {
            MixPanelManager(it).flush()
        }
    }

    override fun comeFromNewCardActivity(): Boolean {
        if (showNewCardActivity) {
            showNewCardActivity = false
            return true
        }
        return false
    }

    override fun getProfile() {
        // Falls back to 0 when no profile is stored, so a first load that returns 600 points
        // counts as crossing 500 and opens the level 2 card.
        previousPoints = model?.getLocalProfile()?.membership?.points ?: 0
        model?.getProfile()
    }

    override fun updateUserSubscription(sms: Boolean, email: Boolean) {
        model?.updateUserSubscription(sms, email)
    }

    override fun userSubscribeToSms(): Boolean {
        return model?.getLocalProfile()?.smsNewsletter == true
    }

    override fun userSubscribeToEmail(): Boolean {
        return model?.getLocalProfile()?.emailNewsletter == true
    }

    override fun getActivityContext(): Context? {
        return view.get()?.getActivityContext()
    }

    override fun onSuccessGetProfile(profile: Profile) {
        view.get()?.getActivityContext()?.also { context ->
            val newPoints = profile.membership?.points ?: 0
            checkForNewLevel(context, previousPoints, newPoints)
            logInMixpanel(context, profile)

            // Only a value equal to the string "true" counts as active; any other value shows the
            // opt-in dialog instead of the offers check.
            if (!profile.active.equals("true")) {
                view.get()?.showOptInAgainDialog()
            } else {
                val firstVisitNews: Boolean = context.readPreference {
                    // Defaults to true when the preference has never been written.
                    it.getBoolean(MainContainerActivity.FIRST_VISIT_NEWS, true)
                }
                if (firstVisitNews && shouldShowOffersPopUp()) {
                    view.get()?.showOffersPopUp()
                }
            }
        }
    }

    private fun shouldShowOffersPopUp(): Boolean {
        view.get()?.getActivityContext()?.let { context ->
            model?.getLocalProfile()?.let {
                // Reads the locally stored profile, not the one just received; the pop-up needs
                // country "fi" and at least one newsletter not subscribed. Without a context or a
                // stored profile the result is false.
                return it.country == "fi" && (it.smsNewsletter != true || it.emailNewsletter != true)
            }
        }
        return false
    }

    private fun logInMixpanel(context: Context, profile: Profile) {
        val deviceType = if (context.resources.getBoolean(R.bool.isTablet)) {
            "Android tablet"
        } else {
            "Android phone"
        }
        // The session is marked as a test when the first name is exactly "Hyper".
        val isTest = profile.firstName == "Hyper"
        val profileId = profile.id
        val levelName = profile.membership?.level?.name
        val memberId = profile.memberId
        // Mixpanel login is skipped if the profile id, member id or level name is missing.
        if (profileId != null && levelName != null && memberId != null)
            MixPanelManager(context).logIn(profileId, memberId, levelName, deviceType, isTest, profile.wallet)
    }

    private fun checkForNewLevel(context: Context, previousPoints: Int, newPoints: Int) {
        // A threshold counts only if it is crossed: previous < threshold <= new. For example, 499
        // to 500 gives level 2, and 500 to 600 gives nothing. The highest crossed threshold fires,
        // so 0 to 6000 gives level 3.
        when {
            previousPoints + 1 <= 10000 && 10000 <= newPoints -> onNewLevelReached(context, 4)
            previousPoints + 1 <= 5000 && 5000 <= newPoints -> onNewLevelReached(context, 3)
            previousPoints + 1 <= 500 && 500 <= newPoints -> onNewLevelReached(context, 2)
        }
    }

    /**
     * Call if user has reach a new membership level.
     */
    private fun onNewLevelReached(context: Context, newLevelId: Int) {
        // A null result opens no screen and leaves showNewCardActivity unset.
        val cards: List<MembershipCard>? = Memory(context).fetchAll(MembershipCard::class.java)
        cards?.let { membershipCards ->
            val card = membershipCards.first { it.levelId == newLevelId }
            // The first call above throws when no stored card has the new level id, so a card must
            // be stored for each level from 2 to 4.
            val cardResources = MembershipCardResources.from(card, context)

            context.startActivity<NewMembershipCardActivity>(
                    MembershipCardResources.PARCELABLE to cardResources,
                    MembershipCard.NAME to card.name
            )
            // Set after launching so comeFromNewCardActivity can tell the caller that the new-card
            // screen was shown.
            showNewCardActivity = true
        }
    }
}
