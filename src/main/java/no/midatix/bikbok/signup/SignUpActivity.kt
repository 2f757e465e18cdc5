/*
 * Runs a four-step sign-up wizard in one container: a confirmation-code step, a contact step, a
 * name step and a birthday step, kept in a fixed list whose positions decide which step comes next
 * or before. Each fragment reports back through one of the observer methods. Those methods store
 * the entered values in fields and call next(). The confirmation step first checks the code with
 * the backend and saves the returned token. The birthday step first sends the collected email,
 * names and birthday as a profile update, and after that last step next() records the elapsed time
 * and opens the rewards screen.
 */
package no.midatix.bikbok.signup

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.util.Log
import android.widget.FrameLayout

import com.google.gson.Gson
import com.google.gson.JsonObject

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.manageFragment
import no.midatix.bikbok.common.extensions.yyyymmddSlash
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.login.model.AuthenticationResponse
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.rewards.view.first.RedeemRewardActivity
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.Data
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.bikbok.signup.fragment.BirthdayFragment
import no.midatix.bikbok.signup.fragment.ConfirmationFragment
import no.midatix.bikbok.signup.fragment.ContactFragment
import no.midatix.bikbok.signup.fragment.LoginFragment
import no.midatix.bikbok.signup.fragment.NameFragment
import no.midatix.memoryorm.Memory

class SignUpActivity : CustomFontActivity() {

  private val LOG_TAG: String = this.javaClass.simpleName

  /**
   * The name, phone and email fields fill in as the steps report back, and birthdayObserver reads
   * them into the profile attributes.
   */
  private var firstName: String? = null
  private var lastName: String? = null
  private var phone: String? = null
  private var email: String? = null
  private var userId: String? = null
  /**
   * The code is only read from the intent, to prefill the confirmation step.
   */
  private var code: String? = null

  /**
   * Holds the profile-update call; the shown code only assigns it.
   */
  private var execution: CallExecution<*>? = null
  /**
   * Set in onCreate so that next() can report how long sign-up took.
   */
  private var signUpStartTime: Long = 0
  /**
   * The list order is the wizard order, and next() and back() move by index within it.
   */
  private val fragments = ArrayList<LoginFragment>()


  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_sign_up)

    // The non-null assertion makes the activity crash if it is started without extras.
    val bundle = intent.extras!!

    phone = bundle.getString(LoginActivity.NUMBER)
    code = bundle.getString(LoginActivity.CODE)

    // Init the fragments, prefilled when the number and code are known
    if (phone != null && code != null) {
      fragments.add(ConfirmationFragment.newIntance(phone!!, code!!))
    } else {
      fragments.add(ConfirmationFragment())
    }

    if (phone != null) {
      fragments.add(ContactFragment.newIntance(phone!!))
    } else {
      fragments.add(ContactFragment())
    }

    fragments.add(NameFragment())
    fragments.add(BirthdayFragment())
    // The user id is needed both for verifying the code and as the profile resource id.
    userId = bundle.getString(LoginActivity.ID)
    signUpStartTime = System.currentTimeMillis()
    setDefaultFragment()

    MixPanelManager(applicationContext).sendDisplaySignupEvent()
  }

  private fun setDefaultFragment() {
    this.manageFragment(callback = { transaction ->
      transaction.replace(R.id.container, this.fragments[0])
    })
  }

  private fun next() {
    // If the shown fragment is not in the list, indexOf gives -1, so this becomes 0 and the first
    // step is shown.
    val i = this.getFragmentIndex() + 1
    if (i < this.fragments.size) {
      this.updateFragment(i)
    } else {
      // Integer division truncates, so for example 95,400 ms gives "95".
      val elapsedSeconds = (System.currentTimeMillis() - signUpStartTime) / 1000
      MixPanelManager(applicationContext).sendSignUpCompletedEvent(elapsedSeconds.toString())
      goToRedeemActivity()
    }
  }

  private fun getFragmentIndex(): Int {
    if (this.supportFragmentManager != null) {
      val fragment = this.supportFragmentManager.findFragmentById(R.id.container)
      if (fragment != null) {
        return fragments.indexOf(fragment as LoginFragment)
      }
    }
    // Also reached before any fragment has been placed in the container.
    return 0
  }

  fun back() {
    val index = this.getFragmentIndex()
    // From the name step, back skips the contact step and returns to the confirmation step at
    // index 0.
    if (index == 2) {
      updateFragment(0)
    } else if (index > 0) {
      this.updateFragment(index - 1)
    } else {
      // Back on the first step closes the activity.
      finish()
    }
  }

  private fun updateFragment(i: Int) {
    this.manageFragment(callback = { transaction ->
      transaction.replace(R.id.container, this.fragments[i])
    })
  }

  fun contactObserver(phone: String, email: String) {
    Log.d(LOG_TAG, "received from contact fragment $phone:$email")
    this.phone = phone
    this.email = email
    this.next()
  }

  fun confirmationObserver(verificationCode: String) {
    verifyPassword(verificationCode)
  }

  private fun goToRedeemActivity() {

    // next() has sent the completion event with the elapsed seconds.
    val intent = Intent(this, RedeemRewardActivity::class.java)

    // CLEAR_TOP together with finish() leaves the rewards screen on top, without the sign-up
    // screens beneath it.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
    finish()
  }

  private fun onFailure(error: String) {
    val root = findViewById<FrameLayout>(R.id.root_sign_up)
    Snackbar.make(root, error, Snackbar.LENGTH_LONG).show()
  }

  private fun verifyPassword(verificationCode: String) {
    // Without a user id no request is made, and the confirmation step stays shown.
    this.userId?.let {
      val onSuccess: (AuthenticationResponse?, Int) -> Unit = { response, _ ->
        this.onSuccessVerifyPassword(response)
      }
      val onFailure: (String, Int) -> Unit = { _, _ ->
        this.onFailure(this.getString(R.string.confirmation_error_code))
      }
      CallExecution<AuthenticationResponse>(this)
          .call(Backend(this).api.verify(it, verificationCode))
          .onSuccess(onSuccess)
          .onFailure(onFailure)
          .execute()
    }
  }

  private fun onSuccessVerifyPassword(response: AuthenticationResponse?) {
    // A null response still advances to the next step, but no token is stored.
    if (response != null) {
      val token = TokenStorage(this)
      token.saveToken(response.token, response.type, response.expiresIn, response.refreshToken)
    }
    this.next()
  }

  /**
   * The parameters come last name first, so callers must pass them in that order.
   */
  fun nameObserver(lastName: String, firstName: String) {
    this.firstName = firstName
    this.lastName = lastName
    this.next()
  }

  fun birthdayObserver(birthday: String) {
    val attributes = JsonObject()
    attributes.addProperty("email", this.email)
    attributes.addProperty("first-name", this.firstName)
    attributes.addProperty("last-name", this.lastName)
    // A skipped step passes blank text, so the birthday attribute is left out of the update.
    if (birthday.isNotBlank()) {
      attributes.addProperty("birthday", birthday.yyyymmddSlash())
    }

    // Builds a JSON:API resource of type "profiles" with the user id as its id and the attributes
    // built above.
    val profileData = Data("profiles", userId, attributes).toJsonObject()
    updateUserProfile(JsonApiContainer(profileData, JsonObject()))
  }

  private fun updateUserProfile(profile: JsonApiContainer) {
    execution = CallExecution<JsonApiContainer>(this)
        .call(Backend(this).api.updateProfile(profile))
        // A 204 answer has no body at all.
        .onSuccess({ response: JsonApiContainer?, _ ->
          this.onSuccessUpdateProfile(response)
        })
        .onFailure({ error, _ ->
          this.onFailure(error)
        })
        .execute()
  }

  private fun onSuccessUpdateProfile(profile: JsonApiContainer?) {
    val data = profile?.data
    // The id is set from the resource data rather than parsed from the attributes. An answer
    // without attributes gives no profile to store.
    val profileData: Profile? = Gson().fromJson(data?.attributes, Profile::class.java)
    profileData?.id = data?.id
    val memory = Memory(this)
    profileData?.let { memory.save(it) }
    // The birthday step is last, so this next() ends the wizard.
    this.next()
  }
}
