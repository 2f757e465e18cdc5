package no.midatix.bikbok.game

import android.app.Activity
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.game.view.activity.MatchGameActivity
import no.midatix.bikbok.game.view.activity.MemoryGameActivity
import no.midatix.bikbok.game.view.activity.PollGameActivity
import no.midatix.bikbok.game.view.activity.ProductVsProductGameActivity
import no.midatix.bikbok.game.view.activity.QuoteGameActivity
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.services.retrofit.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder

/**
 * The games, each played from its block in the feed (poll 4, product 7, memory 9, quote 11,
 * match 13) against the backend stand-in.
 */
class GameTest : AppTest() {
    var main: MainContainerActivity? = null

    /** The feed row at [position], scrolled into view; the first call signs in. */
    fun row(position: Int): View {
        main = main ?: startSignedIn()
        val feed = main!!.findViewById<RecyclerView>(R.id.feed_recycler_view)
        waitUntil { feed.adapter!!.itemCount > position }
        feed.scrollToPosition(position)
        waitUntil { feed.findViewHolderForAdapterPosition(position) != null }
        return feed.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the game block's row and shows the game it starts. */
    fun <T : Activity> play(position: Int, type: Class<T>): T {
        row(position).performClick()
        return open(type)
    }

    fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    fun touch(v: View, action: Int, x: Float = 1f) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1f, 0))

    /** The member's points and liked product ids, as the server answers them. */
    fun points() = Backend(app).api.getProfile().execute().body()!!.data.attributes["membership"].asJsonObject["points"].asInt

    fun likes() = Backend(app).api.getLikedProducts().execute().body()!!.arrayOfData!!.map { it.id }.toSet()

    /** Waits for the result pager, then shows page [index] and gives its view. */
    fun page(pager: ViewPager, index: Int): View {
        waitUntil { pager.visibility == View.VISIBLE }
        pager.currentItem = index
        shadowOf(Looper.getMainLooper()).idle()
        return (pager.adapter!!.instantiateItem(pager, index) as Fragment).view!!
    }

    /** Each result page's [first] and [second] texts. */
    fun results(pager: ViewPager, first: Int = R.id.result_title, second: Int = R.id.result_description) =
            (0 until pager.adapter!!.count).map { page(pager, it) }.map { text(it, first) + "|" + text(it, second) }

    /** Waits for the points to slide in; gives the points and the description shown. */
    fun shownPoints(result: View): String {
        waitUntil { result.visibility == View.VISIBLE }
        return text(result, R.id.points_value) + "|" + text(result, R.id.result_description)
    }

    /** Drags the product game's handle to [x], lets go and waits out the 3 s countdown. */
    fun pick(game: Activity, x: Float) {
        val handle = game.findViewById<View>(R.id.dragObjectView)
        val timer = game.findViewById<View>(R.id.timerView)
        touch(handle, MotionEvent.ACTION_DOWN, handle.x)
        touch(handle, MotionEvent.ACTION_MOVE, x)
        touch(handle, MotionEvent.ACTION_UP, x)
        waitUntil { timer.visibility == View.VISIBLE }
        waitUntil { timer.visibility != View.VISIBLE }
    }

    /** Turns every two cards still on the board until all pairs are found; gives the moves made. */
    fun playMemory(game: Activity): Int {
        val cards = listOf(R.id.firstImageView, R.id.secondImageView, R.id.thirdImageView, R.id.fourthImageView,
                R.id.fifthImageView, R.id.sixthImageView, R.id.seventhImageView, R.id.eighthImageView).map { game.findViewById<View>(it) }
        var moves = 0
        for (i in cards.indices) for (j in i + 1 until cards.size) {
            if (cards[i].visibility != View.VISIBLE || cards[j].visibility != View.VISIBLE) continue
            val cover = cards[j].findViewById<View>(R.id.placeholder_container)
            cards[i].findViewById<View>(R.id.placeholder_container).performClick()
            cover.performClick()
            moves++
            waitUntil { text(game.window.decorView, R.id.moveCounterView) == "$moves" && (cards[j].visibility != View.VISIBLE || cover.visibility == View.VISIBLE) }
        }
        return moves
    }

    /** Whose face or outfit the view shows. */
    fun owner(v: View) = v.tag.javaClass.getDeclaredField("name").apply { isAccessible = true }.get(v.tag)

    /** Drags [face] onto [body]: the platform's drag events go to every outfit, the drop to [body]. */
    fun drop(game: Activity, face: View, body: View) {
        touch(face, MotionEvent.ACTION_DOWN)
        val bodies = listOf(R.id.first_body, R.id.second_body, R.id.third_body).map { game.findViewById<View>(it) }
        fun send(v: View, action: Int) = v.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(face).build())
        bodies.forEach { send(it, DragEvent.ACTION_DRAG_STARTED) }
        send(body, DragEvent.ACTION_DRAG_ENTERED)
        send(body, DragEvent.ACTION_DROP)
        bodies.forEach { send(it, DragEvent.ACTION_DRAG_ENDED) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun poll() {
        val game = play(4, PollGameActivity::class.java)
        val items = listOf(R.id.bikiniOneContainerView, R.id.bikiniTwoContainerView, R.id.bikiniThreeContainerView, R.id.bikiniFourContainerView).map { game.findViewById<View>(it) }
        assertEquals(listOf("Sequin top", "Satin blouse", "Cropped tee", "Lace bodysuit"), items.map { text(it, R.id.bikini_name) })
        val buy = game.findViewById<View>(R.id.buyButton)
        items[2].performClick()
        waitUntil { buy.visibility == View.VISIBLE && items[2].scaleX == 2f }
        assertEquals(View.INVISIBLE, items[0].visibility)
        game.findViewById<View>(R.id.itemContainerView).performClick()
        waitUntil { items[2].scaleX == 1f && items[0].visibility == View.VISIBLE }
        assertEquals(View.GONE, buy.visibility)
        items[0].performClick()
        waitUntil { buy.visibility == View.VISIBLE }
        buy.performClick()
        assertEquals("50|You earned 50 points", shownPoints(game.findViewById(R.id.resultContainerView)))
        val pager = game.findViewById<ViewPager>(R.id.resultPagerView)
        assertEquals(listOf("Good taste!|42% picked this one, just like you.", "|27% picked this one", "|19% picked this one", "|12% picked this one"), results(pager))
        assertEquals(470, points())
        page(pager, 0).findViewById<View>(R.id.favorite_item).performClick()
        val heart = page(pager, 1).findViewById<View>(R.id.favorite_item)
        heart.performClick()
        heart.performClick()
        waitUntil { likes() == setOf("5001", "5006", "5002") }
        game.findViewById<View>(R.id.cancelButton).performClick()
        val result = shadowOf(game).resultIntent
        assertEquals(listOf("5002"), result.getStringArrayListExtra(FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS))
        // Back in the feed, the product block of the liked top shows it liked.
        shadowOf(main).receiveResult(game.intent, shadowOf(game).resultCode, result)
        assertTrue(row(12).findViewById<View>(R.id.favorite_item).isSelected)
    }

    @Test
    fun productVsProduct() {
        val game = play(7, ProductVsProductGameActivity::class.java)
        pick(game, 300f)
        pick(game, 20f)
        pick(game, 300f)
        assertEquals("50|You earned 50 points", shownPoints(game.findViewById(R.id.resultContainerView)))
        val pager = game.findViewById<ViewPager>(R.id.resultPagerView)
        assertEquals(listOf("White sneakers", "Ribbed knit sweater", "Chelsea boots", "Block heel sandals"),
                (0..3).map { text(page(pager, it), R.id.product_name) })
        assertEquals(listOf("Easy going|You like comfort first.", "|", "|", "|"), results(pager))
        assertEquals(470, points())
        val heart = page(pager, 1).findViewById<View>(R.id.favorite_item)
        heart.performClick()
        heart.performClick()
        page(pager, 2).findViewById<View>(R.id.favorite_item).performClick()
        waitUntil { likes() == setOf("5006", "5007") }
        game.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(game).resultCode)
        assertEquals(listOf("5007"), shadowOf(game).resultIntent.getStringArrayListExtra(FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS))
    }

    @Test
    fun memory() {
        val game = play(9, MemoryGameActivity::class.java)
        val moves = playMemory(game)
        assertEquals("100|You finished in $moves moves", shownPoints(game.findViewById(R.id.resultContainerView)))
        val pages = results(game.findViewById(R.id.resultPagerView))
        assertEquals(listOf("First match", "Second match", "Third match", "Last match"), pages.map { it.substringBefore('|') })
        assertEquals(setOf("Bag", "Cap", "Scarf", "Sunglasses"), pages.map { it.substringAfter('|') }.toSet())
        assertEquals(520, points())
        game.findViewById<View>(R.id.cancelButton).performClick()
        assertTrue(game.isFinishing)
    }

    @Test
    fun quote() {
        val game = play(11, QuoteGameActivity::class.java)
        assertEquals("\"Style is a way to say who you are without having to speak.\"", text(game.window.decorView, R.id.quote_view))
        game.findViewById<View>(R.id.face_three).performClick()
        assertEquals("75|You earned 75 points", shownPoints(game.findViewById(R.id.result_container)))
        assertEquals("Correct!", text(game.findViewById(R.id.result_container), R.id.result_title))
        assertEquals(listOf("Right, it was Sara!|Sara says it with colour every day.", "Not Mia|Mia lets her sneakers do the talking.",
                "Not Jonas|Jonas prefers a quiet grey hoodie."), results(game.findViewById(R.id.result_pager)))
        assertEquals(495, points())
    }

    @Test
    fun match() {
        val game = play(13, MatchGameActivity::class.java)
        val faces = listOf(R.id.first_face, R.id.second_face, R.id.third_face).map { game.findViewById<View>(it) }
        val bodies = listOf(R.id.first_body, R.id.second_body, R.id.third_body).map { game.findViewById<View>(it) }
        for (face in faces) drop(game, face, bodies.first { owner(it) == owner(face) })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(R.id.result_one, R.id.result_two, R.id.result_three).map { game.findViewById<View>(it).visibility })
        val result = game.findViewById<View>(R.id.result_container)
        assertEquals("75|You matched 3 of 3", shownPoints(result))
        assertEquals("Well done!", text(result, R.id.result_title))
        assertEquals(listOf("Correct|Emma", "Correct|Lucas", "Correct|Nora"), results(game.findViewById(R.id.result_pager), R.id.result_status, R.id.result_name))
        assertEquals(495, points())
    }
}
