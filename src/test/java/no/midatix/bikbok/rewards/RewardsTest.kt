/*
 * Covers the rewards wallet behind drawer row 2 and the screens it opens. The rewards are loaded
 * and stored, and each card shows its own look. The two list delegates scale a card once its image
 * loads. The use screen shows a barcode, RewardActivatorService runs the undo timer, expired
 * rewards can be deleted, and sign-up leads through the first-reward flow. The Reward parcel is
 * covered too. The timer tests start the service by hand from the intent the screen sent,
 * parcelled and read back as the system would. Activity results are handed back the same way.
 * After each test, every TimerManager entry for ids 1 to 9 is cancelled and removed and the
 * service destroyed, so no countdown carries into the next test.
 */
package no.midatix.bikbok.rewards

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.ddmmyyyyT
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.referencePxToDp
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.rewards.model.Reward
import no.midatix.bikbok.rewards.presenter.delegate.RewardExpiredDelegate
import no.midatix.bikbok.rewards.presenter.delegate.RewardNonExpiredDelegate
import no.midatix.bikbok.rewards.presenter.service.RewardActivatorService
import no.midatix.bikbok.rewards.presenter.service.TimerManager
import no.midatix.bikbok.rewards.view.activation.UseRewardActivity
import no.midatix.bikbok.rewards.view.first.FirstRewardActivity
import no.midatix.bikbok.rewards.view.first.RedeemRewardActivity
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.Data
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.memoryorm.Memory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.URL
import java.text.SimpleDateFormat
import java.util.TimeZone

class RewardsTest : AppTest() {

    private lateinit var main: MainContainerActivity
    /**
     * Null until runService first builds it; kept between redeems while it has not stopped itself.
     */
    private var service: ServiceController<RewardActivatorService>? = null

    @After
    fun stopTimers() {
        (1..9).forEach { TimerManager.get("$it")?.cancel(true); TimerManager.remove("$it") }
        // Destroys the timer service if a test started one.
        service?.destroy()
    }

    /** Signs in as KARI, taps the drawer's rewards row and waits for her three cards. */
    private fun openWallet() {
        main = startSignedIn()
        val menu = main.findViewById<ListView>(R.id.nav_view_list_items)
        // More than two children means the rewards row at index 2 is laid out and can be tapped.
        waitUntil { menu.childCount > 2 }
        menu.getChildAt(2).performClick()
        // The KARI wallet holds three rewards, so three tappable cards mean the list is filled.
        waitUntil { cards().size == 3 }
    }

    /** The cards on the list, top first (the front copy and the shadows take no taps). */
    private fun cards(): List<View> = main.findViewById<RelativeLayout>(R.id.rewards_container)
        ?.let { c -> (0 until c.childCount).map(c::getChildAt).filter { it.hasOnClickListeners() } } ?: emptyList()

    private fun openCard(index: Int): UseRewardActivity {
        // The index counts tappable cards only, top first, as cards() returns them.
        cards()[index].performClick()
        return open(UseRewardActivity::class.java)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /** The wallet as the server answers it: attributes by reward id. */
    private fun wallet() = Backend(app).api.getRewards().execute().body()!!.arrayOfData!!.associate { it.id to it.attributes }

    /** Starts the timer service as the system does: with a parcelled copy of the intent the screen sent. */
    private fun runService() {
        val parcel = Parcel.obtain()
        // Started services are taken until the timer service's intent; others are dropped, and
        // none left throws NoSuchElementException.
        generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == RewardActivatorService::class.java.name }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The class loader lets the intent's extras read the parcelled Reward.
        val intent = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(Reward::class.java.classLoader) }
        // A new controller is built when there is none or when the last one stopped itself; a
        // service still running just gets the new command.
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } != false) {
            service?.destroy()
            service = Robolectric.buildService(RewardActivatorService::class.java, intent).create()
        }
        // Each redeem is delivered as a fresh start command, startId 1, to the current service.
        service!!.withIntent(intent).startCommand(0, 1)
    }

    /** Hands the finished reward screen's result back to the list, as the system does. */
    private fun returnResult(use: Activity) {
        assertTrue(use.isFinishing)
        // The result goes back against the request intent the list started for result, with the
        // code and data the closed screen set.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, shadowOf(use).resultCode, shadowOf(use).resultIntent)
    }

    @Test
    fun walletLoadsIsStoredAndShowsEachCardLook() {
        openWallet()
        val stored = Memory(app).fetchAll(Reward::class.java)!!
        // The stored rewards keep the server's order and ids.
        assertEquals(wallet().keys.toList(), stored.map { it.id })
        // Only the third reward is expired.
        assertEquals(listOf(false, false, true), stored.map { it.expired })
        assertEquals("Your rewards", main.text(R.id.reward_label_title))
        val cards = cards()
        // The cards appear top first, ordered by y.
        assertEquals(cards.sortedBy { it.y }, cards)
        stored.zip(cards).forEach { (reward, card) ->
            if (reward.expired == true) {
                // The top bar colour is stored as hex without '#', so it is prefixed before
                // parsing.
                assertEquals(Color.parseColor("#" + reward.topBarColor), (card.findViewById<View>(R.id.transparent_title_box).background as ColorDrawable).color)
                assertEquals("Expired", card.findViewById<TextView>(R.id.reward_expired_label).text)
            } else {
                // Unexpired cards show their expiry date in ddmmyyyyT form after "Expires ".
                assertEquals("Expires " + reward.expiresAt.ddmmyyyyT(), card.findViewById<TextView>(R.id.reward_expires_label).text.toString())
            }
        }
    }

    @Test
    fun eachCardBoundInOnePassIsScaledOnceItsImageLoads() {
        signIn(KARI)
        val rewards = wallet().values.take(2).map { Gson().fromJson(it, Reward::class.java) }
        // The expected margin is 172 reference pixels converted with the screen width over 1064 as
        // scale.
        val margin = 172.referencePxToDp(app, app.getScreenSize().x / 1064f)
        val parent = FrameLayout(app)
        // Each delegate gets images of its own, so that none comes from the other's cache.
        listOf(Triple(RewardNonExpiredDelegate, R.id.reward_expires_label, rewards),
                Triple(RewardExpiredDelegate, R.id.reward_expired_label, rewards.map { it.copy(imageFront = it.imageBack) })).forEach { (delegate, label, cards) ->
            val views = cards.map { reward -> delegate.createView(parent).also { delegate.bindView(reward, it) } }
            // Every view bound in one pass must reach that top margin on its label once its own
            // image loads.
            waitUntil { views.all { (it.findViewById<View>(label).layoutParams as FrameLayout.LayoutParams).topMargin == margin } }
        }
    }

    @Test
    fun cardLeftBeforeItsFrontLoadsClosesQuietly() {
        signIn(KARI)
        val reward = Gson().fromJson(wallet().values.first(), Reward::class.java)
        // The front comes half a second late, when the screen is already gone.
        val (slow, slowUrl) = startSlowCopy()
        // Only the host changes: the image path is kept but served from the slow server's URL.
        val late = reward.copy(imageFront = slowUrl + URL(reward.imageFront).path)
        // The screen is built, paused, stopped and destroyed straight away, before the slow image
        // arrives.
        Robolectric.buildActivity(UseRewardActivity::class.java, Intent(app, UseRewardActivity::class.java).putExtra(Reward.PARCELABLE, late))
                .setup().pause().stop().destroy()
        // The late image arrives after destroy; the test passes if nothing fails when it does.
        pass(1500)
        slow.stop(0)
    }

    @Test
    fun openedCardFlipsToTheMembersBarcode() {
        openWallet()
        val card = cards()[0]
        val use = openCard(0)
        // The tapped card is hidden on the list while its screen is open.
        assertEquals(View.GONE, card.visibility)
        assertEquals("Redeem", use.text(R.id.redeem_button_label))
        use.tap(R.id.redeem_button_label)
        waitUntil { use.text(R.id.user_bar_code_value) != null }
        // The barcode must carry the member id from the server profile.
        val memberId = Backend(app).api.getProfile().execute().body()!!.data.attributes["member-id"].asString
        assertEquals(memberId, use.text(R.id.user_bar_code_value))
        val bitmap = (use.findViewById<ImageView>(R.id.user_bar_code).drawable as BitmapDrawable).bitmap
        val bars = Code128Writer().encode(memberId, BarcodeFormat.CODE_128, bitmap.width, bitmap.height)
        // Only the first pixel row is checked: it must be black exactly where the Code 128
        // encoding of the id, at the same size, has a bar.
        assertTrue((0 until bitmap.width).all { (bitmap.getPixel(it, 0) == Color.BLACK) == bars[it, 0] })
    }

    @Test
    fun redeemRunsTheTimerUndoStopsItAndTheEndOfUndoMarksTheRewardUsed() {
        openWallet()
        val use = openCard(0)
        // Redeem waits for the undo button, then starts the service from the intent the screen
        // sent.
        val redeem = {
            use.tap(R.id.redeem_button_label)
            waitUntil { use.findViewById<View>(R.id.reward_button_undo) != null }
            runService()
        }
        redeem()
        // 00:[12]\d matches 10 to 29 seconds left to undo.
        waitUntil { use.text(R.id.reward_time_left)?.matches(Regex("00:[12]\\d left to undo")) == true }
        use.tap(R.id.reward_button_undo)
        waitUntil { use.findViewById<View>(R.id.reward_button_undo) == null && !TimerManager.has("1") }
        // Undo stops the service by itself and leaves used-at null on the server.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf && wallet()["1"]!!["used-at"].isJsonNull)

        redeem()
        // 27 seconds of real time pass, more than the at most 29 seconds the countdown showed, so
        // the undo window runs out.
        Thread.sleep(27000)
        waitUntil { use.findViewById<View>(R.id.reward_button_undo).visibility == View.GONE }
        assertEquals("Activated", use.text(R.id.reward_valid_time))
        waitUntil { !wallet()["1"]!!["used-at"].isJsonNull }
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val used = wallet()["1"]!!
        // used-at minus the current time lies between 840000 and 900000 ms, that is 14 to 15
        // minutes.
        assertTrue(iso.parse(used["used-at"].asString).time - System.currentTimeMillis() in 840000..900000)
        // The reward is marked used and stays unexpired.
        assertEquals(true to false, used["used"].asBoolean to used["expired"].asBoolean)
        // The screen then counts the remaining validity down from 14 minutes.
        waitUntil { use.text(R.id.reward_time_left)?.matches(Regex("14:\\d\\d")) == true }

        use.tap(R.id.root_activation_reward)
        waitUntil { use.isFinishing }
        val again = openCard(0)
        // A reopened card picks up the same countdown, with no undo button and the "Activated"
        // label.
        waitUntil { again.text(R.id.reward_time_left)?.matches(Regex("14:\\d\\d")) == true }
        assertEquals(View.GONE, again.findViewById<View>(R.id.reward_button_undo).visibility)
        assertEquals("Activated", again.text(R.id.reward_valid_time))
    }

    @Test
    fun expiredRewardIsDeletedAndOnlyItsCardLeaves() {
        openWallet()
        var use = openCard(2)
        // A tap on the background closes the expired card without deleting it; all three cards
        // stay.
        use.tap(R.id.root_activation_reward)
        returnResult(use)
        assertEquals(3, cards().size)

        use = openCard(2)
        // Expired cards offer Delete instead of Redeem.
        assertEquals("Delete", use.text(R.id.redeem_button_label))
        use.tap(R.id.redeem_button_label)
        returnResult(use)
        // After the delete the server wallet holds only rewards 1 and 2.
        waitUntil { wallet().keys == setOf("1", "2") }
        assertEquals(2, cards().size)
        // The two cards left carry no expired label, so only the deleted one left the list.
        assertTrue(cards().all { it.findViewById<View>(R.id.reward_expired_label) == null })
    }

    @Test
    fun firstRewardAfterSignUpLeadsToTheMainContainer() {
        // Signs in with a new number, whose account starts with a first reward.
        signIn("+4798765432")
        val attributes = JsonObject().apply { addProperty("email", "new@example.com"); addProperty("first-name", "Nora") }
        // The new account gets an email and first name on the server before the first-reward
        // screens open.
        Backend(app).api.updateProfile(JsonApiContainer(Data("profiles", null, attributes).toJsonObject(), JsonObject())).execute()
        val first = wallet().values.first()
        val intent = Intent(app, RedeemRewardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val redeem = Robolectric.buildActivity(RedeemRewardActivity::class.java, intent).setup().get()
        // The hidden progress bar shows the redeem screen is ready to tap.
        waitUntil { redeem.findViewById<View>(R.id.redeem_reward_progress).visibility == View.GONE }
        redeem.tap(R.id.rewards_first_button)
        val screen = open(FirstRewardActivity::class.java)
        waitUntil { screen.findViewById<View>(R.id.first_reward_container).visibility == View.VISIBLE }
        // The expiry text uses the first reward in the server wallet, formatted as ddmmyyyyT.
        assertEquals("Expires " + first["expires-at"].asString.ddmmyyyyT(), screen.text(R.id.first_reward_expires))
        // The button's text colour follows the reward's top bar colour.
        assertEquals(Color.parseColor("#" + first["topbar-color"].asString), screen.findViewById<TextView>(R.id.first_reward_button).currentTextColor)
        screen.tap(R.id.first_reward_button)
        open(MainContainerActivity::class.java)
    }

    @Test
    fun rewardKeepsTimerDefaultsThroughAParcelAndReadsTheKeyItPatches() {
        // The JSON holds only used-at, read under the key Reward.USED_AT.
        val reward = Gson().fromJson("""{"${Reward.USED_AT}": "2030-01-01T00:00:00.000Z"}""", Reward::class.java)
        assertEquals("2030-01-01T00:00:00.000Z", reward.usedAt)
        val parcel = Parcel.obtain()
        reward.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = Reward.CREATOR.createFromParcel(parcel)
        // After the parcel round trip the valid minutes and undo seconds equal the defaults,
        // though the JSON gave neither.
        assertEquals(Reward.DEFAULT_VALID_MINUTES to Reward.DEFAULT_UNDO_SECOND, copy.validMinutes to copy.undoSeconds)
    }
}
