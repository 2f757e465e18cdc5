/*
 * Shows and edits the user's profile inside an activity that hosts a navigation drawer.
 * onViewCreated wires the controls and starts fetchProfile. A successful fetch parses the response
 * into profile and fills the form through bindProfileValues; a failure shows a Snackbar on the
 * host's drawer. Pull-to-refresh runs the same fetch. Whenever the fragment pauses after a profile
 * has loaded, the current form values are read back, converted and sent as an update, so the form
 * is both the display and the source of the saved data.
 */
package no.midatix.bikbok.profile

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.fragment_profile.*
import kotlinx.android.synthetic.main.fragment_profile.view.*

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getTypeFaceFromAsset
import no.midatix.bikbok.common.extensions.with
import no.midatix.bikbok.common.extensions.yyyymmddSlash
import no.midatix.bikbok.common.extensions.genderCode
import no.midatix.bikbok.common.extensions.ddmmyyyyT
import no.midatix.bikbok.common.extensions.genderDisplayString
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.common.view.DatePicker
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.Data
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.inputMethodManager
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.warn

class ProfileFragment : Fragment(), AnkoLogger {

    /**
     * Set by every fetchProfile call, and the first call comes from onViewCreated, so it is
     * assigned before onDestroyView cancels it. A refresh replaces it, so only the latest request
     * is cancelled.
     */
    private lateinit var fetchProfileRequest: CallExecution<JsonApiContainer>
    /**
     * Stays null until the first successful fetch. It gates the opt-out action and the save in
     * onPause, and it supplies the id sent with the opt-out event.
     */
    private var profile: Profile? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.refresh_layout.setOnRefreshListener { fetchProfile() }
        initToolbar()

        val lightFont: Typeface = activity.getTypeFaceFromAsset("fonts/Raleway-Light.ttf")

        view.profile_logout.typeface = lightFont
        view.profile_opt_out.typeface = lightFont

        // Clears the stored tokens before opening LoginActivity, and finishes the host so that
        // going back does not return to this screen.
        view.profile_logout.setOnClickListener {
            MixPanelManager(activity).sendLogoutEvent()
            TokenStorage(activity).clear()
            startActivity<LoginActivity>()
            activity.finish()
        }

        view.profile_opt_out.setOnClickListener {
            // Does nothing until a profile with an id has loaded; the button itself is only
            // enabled in onSuccessGetProfile.
            profile?.id?.let { profileId ->
                MixPanelManager(activity.applicationContext).sendDeleteUserEvent(profileId)
                startActivity(Intent(activity, OptOutActivity::class.java))
            }
        }

        view.profile_switch_notifications.setOnClickListener {
            MixPanelManager(activity.applicationContext).sendPushNotificationsEvent(view.profile_switch_notifications.isChecked)
        }

        // Both focus and click open the picker, because the first tap on an unfocused field only
        // gives it focus, while later taps on the already focused field only fire a click.
        profile_birthday?.setOnFocusChangeListener { _: View, hasFocus: Boolean ->
            if (hasFocus) {
                displayPicker()
            }
        }
        profile_birthday?.setOnClickListener { displayPicker() }

        profile_gender?.setOnFocusChangeListener { _: View, hasFocus: Boolean ->
            if (hasFocus) {
                displayGenderPicker()
            }
        }
        profile_gender?.setOnClickListener { displayGenderPicker() }

        // The intent is resolved once, when the view is created. If no app handles it, tapping
        // feedback only logs a warning.
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:mail@company.example")
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.profile_feedback_content))
        }
        val app = emailIntent.resolveActivity(activity.packageManager)
        profile_feedback.setOnClickListener {
            app?.let {
                startActivity(emailIntent)
            } ?: warn("Intent to send feedback doesn't resolve to any apps.")
        }

        // The spinner is switched on by hand for the first load, since pull-to-refresh turns it on
        // by itself. The success and failure paths both turn it off.
        view.refresh_layout.isRefreshing = true
        fetchProfile()
        MixPanelManager(activity.applicationContext).sendDisplayProfileEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fetchProfileRequest.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Nothing is sent before a profile has loaded, so an empty form never overwrites it.
        profile ?: return
        // Every value is read from the form rather than from profile, so the user's edits are what
        // gets sent. Birthday and gender are converted from their displayed text by yyyymmddSlash
        // and genderCode, while bindProfileValues displays them with ddmmyyyyT and
        // genderDisplayString.
        val payload: JsonObject = JsonObject().with(
                "first-name" to view!!.findViewById<EditText>(R.id.profile_first_name).text.toString(),
                "last-name" to view!!.findViewById<EditText>(R.id.profile_last_name).text.toString(),
                "birthday" to view!!.findViewById<EditText>(R.id.profile_birthday).text.toString().yyyymmddSlash(),
                "gender" to view!!.findViewById<EditText>(R.id.profile_gender).text.toString().genderCode(activity),
                "email" to view!!.findViewById<EditText>(R.id.profile_email).text.toString(),
                "street-address" to view!!.findViewById<EditText>(R.id.profile_address).text.toString(),
                "zip-code" to view!!.findViewById<EditText>(R.id.profile_zip).text.toString(),
                "city" to view!!.findViewById<EditText>(R.id.profile_city).text.toString(),
                "email-subscriber" to view!!.findViewById<SwitchCompat>(R.id.profile_newsletter_email).isChecked,
                "sms-subscriber" to view!!.findViewById<SwitchCompat>(R.id.profile_newsletter_sms).isChecked,
                "push-notifications" to view!!.findViewById<SwitchCompat>(R.id.profile_switch_notifications).isChecked
        )

        val data = Data("", "", payload)
        val container = JsonApiContainer(data.toJsonObject(), JsonObject())
        // A failed save is shown on the host's drawer, which is still there when this fragment has
        // been left.
        val host = activity
        // Only failures are handled here; the response to a successful save is not read back into
        // profile.
        CallExecution<JsonApiContainer>(host).call(Backend(host).api.updateProfile(container))
                .onFailure { message, _ -> host.findViewById<DrawerLayout?>(R.id.drawer_layout)?.let { Snackbar.make(it, message, Snackbar.LENGTH_LONG).show() } }
                .execute()
    }

    private fun displayPicker() {
        // The picker is handed the birthday field itself and is shown through this fragment's
        // manager, tagged with the class name.
        val datePicker = DatePicker(view!!.findViewById(R.id.profile_birthday))
        datePicker.show(fragmentManager, javaClass.simpleName)
    }

    private fun displayGenderPicker() {
        AlertDialog.Builder(activity).setTitle(R.string.profile_gender).apply {
            // The order of this array is what which indexes: 0 female, 1 male, 2 unspecified. The
            // chosen label is written into the field, and genderCode turns it into a code in
            // onPause.
            val items = arrayOf<CharSequence>(
                    getString(R.string.profile_gender_female),
                    getString(R.string.profile_gender_male),
                    getString(R.string.profile_gender_unspecified)
            )
            setItems(items) { _, which ->
                view!!.findViewById<EditText>(R.id.profile_gender).setText(items[which])
            }
        }.show()
    }

    private fun fetchProfile() {
        // Each call builds a new request and overwrites fetchProfileRequest, then routes the
        // result to onSuccessGetProfile or onFail.
        fetchProfileRequest = CallExecution<JsonApiContainer>(activity).call(Backend(activity).api.getProfile())
                .onSuccess { container: JsonApiContainer, _ ->
                    onSuccessGetProfile(container)
                }
                .onFailure { message: String, _ ->
                    onFail(message)
                }
                .execute()
    }

    private fun onSuccessGetProfile(container: JsonApiContainer) {
        view?.refresh_layout?.isRefreshing = false
        // The attributes object is parsed into Profile, and the id, which sits beside the
        // attributes in the container, is copied in because the opt-out action needs it.
        profile = Gson().fromJson(container.data.attributes, Profile::class.java)
        profile?.id = container.data.id
        bindProfileValues(profile)
        // These steps touch views directly, so they are skipped when the fragment is no longer
        // added, is being removed or has no view.
        if (isAdded && !isRemoving && view != null) {
            // An active profile gets the delete label; any other state, false or null, gets the
            // delete-and-join label.
            if (profile?.isActive == true) profile_opt_out.text = getString(R.string.profile_delete) else profile_opt_out.text = getString(R.string.profile_delete_join)
            profile_opt_out.isEnabled = true
        }
    }

    private fun onFail(message: String) {
        // Views are changed on the UI thread. The Snackbar is placed on the host's drawer and is
        // skipped if that layout is absent.
        activity.runOnUiThread {
            view?.refresh_layout?.isRefreshing = false
            val layout: DrawerLayout? = activity.findViewById(R.id.drawer_layout)
            if (layout != null) {
                Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    override fun onStop() {
        // Hides the keyboard for each listed text field before the fragment stops; birthday and
        // gender are not in the list.
        val mgr = activity.inputMethodManager
        mgr.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.profile_phone).windowToken, 0)
        mgr.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.profile_first_name).windowToken, 0)
        mgr.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.profile_last_name).windowToken, 0)
        mgr.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.profile_email).windowToken, 0)
        mgr.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.profile_address).windowToken, 0)
        mgr.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.profile_zip).windowToken, 0)
        mgr.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.profile_city).windowToken, 0)
        super.onStop()
    }

    private fun initToolbar() {
        view!!.findViewById<Toolbar>(R.id.toolbar).title = ""
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.navigation_icon)
        (activity as AppCompatActivity).setSupportActionBar(view!!.findViewById(R.id.toolbar))

        // The drawer belongs to the hosting activity, not to this fragment's layout
        val drawer: DrawerLayout = activity.findViewById<View>(hyper.no.bikbok.R.id.drawer_layout) as DrawerLayout
        val toggle: ActionBarDrawerToggle = ActionBarDrawerToggle(activity, drawer,
                view!!.findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // With the indicator off, the toggle keeps the toolbar's own navigation icon, and taps on
        // that icon go to the toolbar navigation listener instead of toggling the drawer.
        toggle.isDrawerIndicatorEnabled = false
        drawer.addDrawerListener(toggle)
        // Brings the toggle into line with whether the drawer is currently open or closed.
        toggle.syncState()

        toggle.setToolbarNavigationClickListener {
            // Opens the drawer from the start edge. With the indicator disabled, this listener is
            // what makes the icon open the drawer.
            drawer.openDrawer(Gravity.START)
        }
    }

    private fun bindProfileValues(profile: Profile?) {
        // Does nothing when profile is null. Phone is only set when present, while the other
        // fields are set from their stored values as they are.
        profile?.let { loadedProfile ->
            loadedProfile.phone?.let { storedPhone ->
                var phone = storedPhone

                // The phone number is shown without its leading zero
                if (phone.startsWith("0")) {
                    // A stored "0412345" is shown as "412345". Only one leading zero is removed,
                    // so a number starting with "00" keeps one zero.
                    phone = phone.drop(1)
                }
                view!!.findViewById<EditText>(R.id.profile_phone)?.setText(phone)
            }
            view!!.findViewById<EditText>(R.id.profile_first_name).setText(loadedProfile.firstName)
            view!!.findViewById<EditText>(R.id.profile_last_name).setText(loadedProfile.lastName)
            view!!.findViewById<EditText>(R.id.profile_birthday).setText(loadedProfile.birthday.ddmmyyyyT())
            view!!.findViewById<EditText>(R.id.profile_gender).setText(loadedProfile.gender.toString().genderDisplayString(activity))
            view!!.findViewById<EditText>(R.id.profile_email).setText(loadedProfile.email)
            view!!.findViewById<EditText>(R.id.profile_address).setText(loadedProfile.address)
            view!!.findViewById<EditText>(R.id.profile_zip).setText(loadedProfile.zip)
            view!!.findViewById<EditText>(R.id.profile_city).setText(loadedProfile.city)

            // Only an explicit true checks a switch; false and null both leave it off.
            view!!.findViewById<SwitchCompat>(R.id.profile_switch_notifications).isChecked = loadedProfile.push == true
            view!!.findViewById<SwitchCompat>(R.id.profile_newsletter_sms).isChecked = loadedProfile.smsNewsletter == true
            view!!.findViewById<SwitchCompat>(R.id.profile_newsletter_email).isChecked = loadedProfile.emailNewsletter == true
        }
    }
}
