/*
 * Plays each feed game end to end under Robolectric: a test taps a game row in the feed, takes the
 * activity it opens, and plays it by sending clicks, touches and drag events to its views. It then
 * checks the points shown, the result pager pages, the point total and the liked products. The
 * helpers build on one another: row scrolls the shared feed, play opens a game from it, page and
 * results read the pager, and pick, turn and drop each play one move. The main activity is kept in
 * one field, so only the first helper call in a test signs in. The *Rules tests also check
 * take-backs, ignored taps, replays that earn nothing and work that finishes after the activity is
 * destroyed.
 */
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
import no.midatix.bikbok.feed.model.block.game.MemoryGameBlockItem
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.game.view.activity.MatchGameActivity
import no.midatix.bikbok.game.view.activity.MemoryGameActivity
import no.midatix.bikbok.game.view.activity.PollGameActivity
import no.midatix.bikbok.game.view.activity.ProductVsProductGameActivity
import no.midatix.bikbok.game.view.activity.QuoteGameActivity
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import java.time.Duration

/**
 * The games, each played from its block in the feed (poll 4, product 7, memory 9, quote 11,
 * match 13) against the backend stand-in.
 */
class GameTest : AppTest() {
    /**
     * Null until the first row call and reused after that. Later plays, and
     * shadowOf(main).receiveResult, therefore act on the same feed that started the game.
     */
    var main: MainContainerActivity? = null

    /** The feed row at [position], scrolled into view; the first call signs in. */
    fun row(position: Int): View {
        main = main ?: startSignedIn()
        val feed = main!!.findViewById<RecyclerView>(R.id.feed_recycler_view)
        // The feed fills asynchronously, so the adapter must hold more than position items before
        // scrolling. For position 13 that means at least 14 items.
        waitUntil { feed.adapter!!.itemCount > position }
        feed.scrollToPosition(position)
        // scrollToPosition only asks for a layout, and the holder for position appears only once
        // that layout has run. That is why there is a second wait before the holder is read.
        waitUntil { feed.findViewHolderForAdapterPosition(position) != null }
        return feed.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the game block's row and shows the game it starts. */
    fun <T : Activity> play(position: Int, type: Class<T>): T {
        // The click on the row's item view starts the game. open then hands back the started
        // activity, typed as T.
        row(position).performClick()
        return open(type)
    }

    /**
     * If id is not under root, findViewById gives null and reading text throws, so a wrong id
     * fails the test at once.
     */
    fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Both event times are 0 and y is fixed at 1, so only the action and x change between calls.
     * The event goes straight to v rather than through its parent.
     */
    fun touch(v: View, action: Int, x: Float = 1f) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1f, 0))

    /** Waits for the result pager, then shows page [index] and gives its view. */
    fun page(pager: ViewPager, index: Int): View {
        waitUntil { pager.visibility == View.VISIBLE }
        // Setting currentItem and then idling the main looper lets the pager build the page for
        // index. Only after that does its fragment have a view to return.
        pager.currentItem = index
        shadowOf(Looper.getMainLooper()).idle()
        // The cast assumes the adapter hands out fragments. The !! fails if the page's view has
        // not been created yet.
        return (pager.adapter!!.instantiateItem(pager, index) as Fragment).view!!
    }

    /** Each result page's [first] and [second] texts. */
    fun results(pager: ViewPager, first: Int = R.id.result_title, second: Int = R.id.result_description): List<String> {
        waitUntil { pager.visibility == View.VISIBLE }
        // Pages are visited from 0 to count minus 1, so the list follows pager order. Each entry
        // joins the two texts with '|'; a page with an empty title gives "|27% picked this one".
        return (0 until pager.adapter!!.count).map { page(pager, it) }.map { text(it, first) + "|" + text(it, second) }
    }

    /** Waits for the points to slide in; gives the points and the description shown. */
    fun shownPoints(result: View): String {
        waitUntil { result.visibility == View.VISIBLE }
        // Gives "points|description", for example "50|You earned 50 points". The texts are read
        // only after the container is visible.
        return text(result, R.id.points_value) + "|" + text(result, R.id.result_description)
    }

    /** Drags the product game's handle to [x], lets go and waits out the 3 s countdown. */
    fun pick(game: Activity, x: Float) {
        val handle = game.findViewById<View>(R.id.dragObjectView)
        val timer = game.findViewById<View>(R.id.timerView)
        // DOWN at the handle's current x, then MOVE and UP at the target x. In these tests 300 and
        // 20 pick opposite sides.
        touch(handle, MotionEvent.ACTION_DOWN, handle.x)
        touch(handle, MotionEvent.ACTION_MOVE, x)
        touch(handle, MotionEvent.ACTION_UP, x)
        // Waiting for the timer to show and then to hide covers the whole countdown, so the next
        // pick starts on the next pair. Waiting only for the hide could pass before the timer had
        // appeared.
        waitUntil { timer.visibility == View.VISIBLE }
        waitUntil { timer.visibility != View.VISIBLE }
    }

    /**
     * The list is in board order. The memory tests expect four pairs among these eight cards.
     */
    fun cards(game: Activity) = listOf(R.id.firstImageView, R.id.secondImageView, R.id.thirdImageView, R.id.fourthImageView,
            R.id.fifthImageView, R.id.sixthImageView, R.id.seventhImageView, R.id.eighthImageView).map { game.findViewById<View>(it) }

    /** The picture under a memory card, as the player remembers it once seen. */
    fun title(card: View) = (card.javaClass.getDeclaredField("gameItem").apply { isAccessible = true }.get(card) as MemoryGameBlockItem).title

    /**
     * Taps go to the cover, not the card. A visible cover means the card is face down.
     */
    fun cover(card: View): View = card.findViewById(R.id.placeholder_container)

    /** Turns [first] and [second] and waits until they are taken away or turned back. */
    fun turn(game: Activity, first: View, second: View) {
        // The counter expected after this move, e.g. "3" when it now shows 2. It is read before
        // the taps so the update cannot be missed.
        val moves = "${text(game.window.decorView, R.id.moveCounterView).toInt() + 1}"
        cover(first).performClick()
        cover(second).performClick()
        // The move is done once the counter has moved and the second card is either hidden
        // (matched) or covered again (no match).
        waitUntil { text(game.window.decorView, R.id.moveCounterView) == moves && (second.visibility != View.VISIBLE || cover(second).visibility == View.VISIBLE) }
    }

    /** Turns the pairs still on the board, one pair a move. */
    fun playMemory(game: Activity) = cards(game).filter { it.visibility == View.VISIBLE }.groupBy { title(it) }.values.forEach { turn(game, it[0], it[1]) }

    /** Whose face or outfit the view shows. */
    fun owner(v: View) = v.tag.javaClass.getDeclaredField("name").apply { isAccessible = true }.get(v.tag)

    /**
     * Slot order only. The matching helpers pair faces and outfits by owner, not by position.
     */
    fun faces(game: Activity) = listOf(R.id.first_face, R.id.second_face, R.id.third_face).map { game.findViewById<View>(it) }

    fun bodies(game: Activity) = listOf(R.id.first_body, R.id.second_body, R.id.third_body).map { game.findViewById<View>(it) }

    /** Drags [face] onto [body]: the platform's drag events go to every outfit, the drop to [body]. */
    fun drop(game: Activity, face: View, body: View) {
        // The face is touched first and then passed as the drag's local state on every event
        // below.
        touch(face, MotionEvent.ACTION_DOWN)
        val bodies = bodies(game)
        // dispatchDragEvent reaches only the view it is called on, so this helper decides which
        // views see which events.
        fun send(v: View, action: Int) = v.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(face).build())
        // STARTED and ENDED go to all three outfits, while ENTERED and DROP go to the target
        // alone.
        bodies.forEach { send(it, DragEvent.ACTION_DRAG_STARTED) }
        send(body, DragEvent.ACTION_DRAG_ENTERED)
        send(body, DragEvent.ACTION_DROP)
        bodies.forEach { send(it, DragEvent.ACTION_DRAG_ENDED) }
        // Runs whatever the drop posted before the next face is dragged.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Drops each face on its own outfit. */
    fun playMatch(game: Activity) = faces(game).forEach { face -> drop(game, face, bodies(game).first { owner(it) == owner(face) }) }

    @Test
    fun poll() {
        val game = play(4, PollGameActivity::class.java)
        val items = listOf(R.id.bikiniOneContainerView, R.id.bikiniTwoContainerView, R.id.bikiniThreeContainerView, R.id.bikiniFourContainerView).map { game.findViewById<View>(it) }
        // The four items' names, read in container order.
        assertEquals(listOf("Sequin top", "Satin blouse", "Cropped tee", "Lace bodysuit"), items.map { text(it, R.id.bikini_name) })
        val buy = game.findViewById<View>(R.id.buyButton)
        items[2].performClick()
        // Selecting item 2 scales it to 2 and shows the buy button, and the other items become
        // invisible.
        waitUntil { buy.visibility == View.VISIBLE && items[2].scaleX == 2f }
        assertEquals(View.INVISIBLE, items[0].visibility)
        // A tap on the surrounding container undoes the selection: the scale goes back to 1, the
        // items show again and buy is gone.
        game.findViewById<View>(R.id.itemContainerView).performClick()
        waitUntil { items[2].scaleX == 1f && items[0].visibility == View.VISIBLE }
        assertEquals(View.GONE, buy.visibility)
        items[0].performClick()
        waitUntil { buy.visibility == View.VISIBLE }
        buy.performClick()
        assertEquals("50|You earned 50 points", shownPoints(game.findViewById(R.id.resultContainerView)))
        val pager = game.findViewById<ViewPager>(R.id.resultPagerView)
        // Only the first page has a title. The four shares add up to 42 + 27 + 19 + 12 = 100.
        assertEquals(listOf("Good taste!|42% picked this one, just like you.", "|27% picked this one", "|19% picked this one", "|12% picked this one"), results(pager))
        // 470 after earning 50 means 420 before the game. The quote and match totals of 495 (420 +
        // 75) and memory's 520 (420 + 100) fit the same start.
        assertEquals(470, points())
        // A single tap on page 0's heart, so 5002 ends up in the set. Page 1's heart is tapped
        // twice, so 5003 comes and goes.
        page(pager, 0).findViewById<View>(R.id.favorite_item).performClick()
        val heart = page(pager, 1).findViewById<View>(R.id.favorite_item)
        heart.performClick()
        waitUntil { "5003" in likes() }
        heart.performClick()
        waitUntil { likes() == setOf("5001", "5006", "5002") }
        game.findViewById<View>(R.id.cancelButton).performClick()
        val result = shadowOf(game).resultIntent
        // Only 5002 is reported. 5003 was liked and then unliked, so it ends as it began.
        assertEquals(listOf("5002"), result.getStringArrayListExtra(FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS))
        // Back in the feed, the product block of the liked top shows it liked.
        shadowOf(main).receiveResult(game.intent, shadowOf(game).resultCode, result)
        // After the result is fed back to the feed, the product row 12 shows its heart selected.
        assertTrue(row(12).findViewById<View>(R.id.favorite_item).isSelected)
    }

    @Test
    fun productVsProduct() {
        val game = play(7, ProductVsProductGameActivity::class.java)
        // Three rounds with the handle going right, left, right. Starting with left instead gives
        // another order and outcome, as productVsProductRules shows.
        pick(game, 300f)
        pick(game, 20f)
        pick(game, 300f)
        assertEquals("50|You earned 50 points", shownPoints(game.findViewById(R.id.resultContainerView)))
        val pager = game.findViewById<ViewPager>(R.id.resultPagerView)
        assertEquals(listOf("White sneakers", "Ribbed knit sweater", "Chelsea boots", "Block heel sandals"),
                (0..3).map { text(page(pager, it), R.id.product_name) })
        // Only the first page carries the outcome. Pages 1 to 3 give "|" because both of their
        // texts are empty.
        assertEquals(listOf("Easy going|You like comfort first.", "|", "|", "|"), results(pager))
        assertEquals(470, points())
        val heart = page(pager, 2).findViewById<View>(R.id.favorite_item)
        // Like, unlike and like again. Each tap is awaited so the three changes do not overlap.
        heart.performClick()
        waitUntil { "5007" in likes() }
        heart.performClick()
        waitUntil { "5007" !in likes() }
        heart.performClick()
        waitUntil { likes() == setOf("5001", "5006", "5007") }
        game.onBackPressed()
        // Back still finishes with RESULT_OK. 5007 is listed because its like changed three times,
        // an odd number.
        assertEquals(Activity.RESULT_OK, shadowOf(game).resultCode)
        assertEquals(listOf("5007"), shadowOf(game).resultIntent.getStringArrayListExtra(FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS))
    }

    @Test
    fun memory() {
        val game = play(9, MemoryGameActivity::class.java)
        playMemory(game)
        // Four pairs, one pair a move, is the fewest possible moves (4) and earns 100 points.
        assertEquals("100|You finished in 4 moves", shownPoints(game.findViewById(R.id.resultContainerView)))
        val pages = results(game.findViewById(R.id.resultPagerView))
        assertEquals(listOf("First match", "Second match", "Third match", "Last match"), pages.map { it.substringBefore('|') })
        // Descriptions are compared as a set, since which pair is found first depends on the board
        // order that groupBy follows.
        assertEquals(setOf("Bag", "Cap", "Scarf", "Sunglasses"), pages.map { it.substringAfter('|') }.toSet())
        assertEquals(520, points())
        game.findViewById<View>(R.id.cancelButton).performClick()
        assertTrue(game.isFinishing)
    }

    @Test
    fun quote() {
        val game = play(11, QuoteGameActivity::class.java)
        assertEquals("\"Style is a way to say who you are without having to speak.\"", text(game.window.decorView, R.id.quote_view))
        // face_three is the right answer, and the result title says so.
        game.findViewById<View>(R.id.face_three).performClick()
        assertEquals("75|You earned 75 points", shownPoints(game.findViewById(R.id.result_container)))
        assertEquals("Correct!", text(game.findViewById(R.id.result_container), R.id.result_title))
        // Pages start with the chosen face and go on in face order from there. Choosing face_one
        // in quoteRules gives face one, two, three.
        assertEquals(listOf("Right, it was Sara!|Sara says it with colour every day.", "Not Mia|Mia lets her sneakers do the talking.",
                "Not Jonas|Jonas prefers a quiet grey hoodie."), results(game.findViewById(R.id.result_pager)))
        assertEquals(495, points())
    }

    @Test
    fun match() {
        val game = play(13, MatchGameActivity::class.java)
        playMatch(game)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(R.id.result_one, R.id.result_two, R.id.result_three).map { game.findViewById<View>(it).visibility })
        val result = game.findViewById<View>(R.id.result_container)
        assertEquals("75|You matched 3 of 3", shownPoints(result))
        assertEquals("Well done!", text(result, R.id.result_title))
        // The match pages are read by their status and name views instead of the default title and
        // description.
        assertEquals(listOf("Correct|Emma", "Correct|Lucas", "Correct|Nora"), results(game.findViewById(R.id.result_pager), R.id.result_status, R.id.result_name))
        assertEquals(495, points())
    }

    @Test
    fun productVsProductRules() {
        row(7).performClick()
        // The activity is launched through a controller so the test can pause, stop and destroy it
        // itself.
        val controller = launch(ProductVsProductGameActivity::class.java)
        val game = controller.get()
        val handle = game.findViewById<View>(R.id.dragObjectView)
        touch(handle, MotionEvent.ACTION_DOWN, handle.x)
        // DOWN then UP at 300, with no MOVE in between, still starts the countdown.
        touch(handle, MotionEvent.ACTION_UP, 300f)
        waitUntil { game.findViewById<View>(R.id.timerView).visibility == View.VISIBLE }
        // Touching the handle during the countdown takes the choice back; the player then picks the other side.
        touch(handle, MotionEvent.ACTION_DOWN, handle.x)
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.timerView).visibility)
        // The footer shows its drag prompt again once the choice is taken back.
        assertEquals("Drag the handle", text(game.window.decorView, R.id.footerTitleView))
        touch(handle, MotionEvent.ACTION_MOVE, 20f)
        touch(handle, MotionEvent.ACTION_UP, 20f)
        waitUntil { game.findViewById<View>(R.id.timerView).visibility == View.VISIBLE }
        waitUntil { game.findViewById<View>(R.id.timerView).visibility != View.VISIBLE }
        pick(game, 300f)
        pick(game, 300f)
        val pager = game.findViewById<ViewPager>(R.id.resultPagerView)
        assertEquals(listOf("Chelsea boots", "Block heel sandals", "White sneakers", "Ribbed knit sweater"),
                (0..3).map { text(page(pager, it), R.id.product_name) })
        // With the first pick at 20, both the product order and the outcome differ from
        // productVsProduct.
        assertEquals("Rock chic|Boots for every season.", results(pager)[0])
        // A like, then a close at once: the like label's fade-out is skipped once the page is gone.
        page(pager, 0).findViewById<View>(R.id.favorite_item).performClick()
        game.findViewById<View>(R.id.cancelButton).performClick()
        controller.pause().stop().destroy()
        // Runs 1.5 s of main-looper time after destroy, so any pending animation runs against the
        // destroyed page without failing the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(Activity.RESULT_OK, shadowOf(game).resultCode)
        // The like made just before closing is still reported.
        assertEquals(listOf("5007"), shadowOf(game).resultIntent.getStringArrayListExtra(FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS))
    }

    @Test
    fun resultImageArrivingAfterTheCloseIsDropped() {
        // The products' pictures come from a server that answers half a second late.
        val (slow, slowUrl) = startSlowCopy()
        // Every main-image path in the backend data now points at the slow server, so the result
        // pictures arrive late.
        restartBackend(dataFile.readText().replace("\"main-image\": \"/images/", "\"main-image\": \"$slowUrl/images/"))
        row(7).performClick()
        val controller = launch(ProductVsProductGameActivity::class.java)
        // Same picks as productVsProduct.
        listOf(300f, 20f, 300f).forEach { pick(controller.get(), it) }
        waitUntil { controller.get().findViewById<View>(R.id.resultPagerView).visibility == View.VISIBLE }
        // The activity is destroyed as soon as the pager shows, before the late pictures arrive.
        // pass(1500) then lets them arrive afterwards.
        controller.pause().stop().destroy()
        pass(1500)
        slow.stop(0)
    }

    @Test
    fun memoryRules() {
        val game = play(9, MemoryGameActivity::class.java)
        val cards = cards(game)
        // other has a different picture from card 0, so the first two taps cannot match. third is
        // any card other than those two.
        val other = cards.first { title(it) != title(cards[0]) }
        val third = cards.first { it != cards[0] && it != other }
        // Two different pictures turn back; a third card tapped meanwhile stays covered.
        listOf(cards[0], other, third).forEach { cover(it).performClick() }
        // One move is counted and card 0 is face down again.
        waitUntil { text(game.window.decorView, R.id.moveCounterView) == "1" && cover(cards[0]).visibility == View.VISIBLE }
        // The third tap was ignored: its cover still shows and its picture view is gone.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(cover(third).visibility, third.findViewById<View>(R.id.memory_item_view).visibility))
        // Nothing was removed by the mismatch.
        assertEquals(8, cards.count { it.visibility == View.VISIBLE })
        playMemory(game)
        // One wasted move plus four pairs makes 5 moves, and the score stays at 100 points.
        assertEquals("100|You finished in 5 moves", shownPoints(game.findViewById(R.id.resultContainerView)))
        game.findViewById<View>(R.id.cancelButton).performClick()
        assertTrue(game.isFinishing)
        // A replay earns nothing: the results come without the points.
        val again = play(9, MemoryGameActivity::class.java)
        playMemory(again)
        val pager = again.findViewById<ViewPager>(R.id.resultPagerView)
        waitUntil { pager.visibility == View.VISIBLE }
        // One second of main-looper time allows the points to appear if they were going to. The
        // container stays invisible, and the total stays 520, unchanged from the first play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, again.findViewById<View>(R.id.resultContainerView).visibility)
        assertEquals(520, points())
    }

    @Test
    fun quoteRules() {
        val game = play(11, QuoteGameActivity::class.java)
        // face_one is a wrong answer.
        game.findViewById<View>(R.id.face_one).performClick()
        // Only one answer counts: a tap on another face does nothing.
        touch(game.findViewById(R.id.face_two), MotionEvent.ACTION_DOWN)
        touch(game.findViewById(R.id.face_two), MotionEvent.ACTION_UP)
        val result = game.findViewById<View>(R.id.result_container)
        // A wrong answer still earns 75 points.
        assertEquals("75|You earned 75 points", shownPoints(result))
        assertEquals("Not quite!", text(result, R.id.result_title))
        assertEquals(listOf("Not Mia", "Not Jonas", "Right, it was Sara!"), results(game.findViewById(R.id.result_pager)).map { it.substringBefore('|') })
        // On a first play the points circle is shown.
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.circle_layout).visibility)
        game.findViewById<View>(R.id.cancel_btn).performClick()
        assertTrue(game.isFinishing)
        // The result goes back to the feed before the replay, as in the poll test.
        shadowOf(main).receiveResult(game.intent, shadowOf(game).resultCode, shadowOf(game).resultIntent)
        // A replay earns nothing: the points circle and text are hidden.
        val again = play(11, QuoteGameActivity::class.java)
        again.findViewById<View>(R.id.face_three).performClick()
        shownPoints(again.findViewById(R.id.result_container))
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.circle_layout, R.id.result_description).map { again.findViewById<View>(it).visibility })
        assertEquals(495, points())
    }

    @Test
    fun matchRules() {
        val game = play(13, MatchGameActivity::class.java)
        val faces = faces(game)
        val bodies = bodies(game)
        // wrong[i] is the outfit owned by face (i + 1) mod 3: face 0 gets face 1's outfit and face
        // 2 gets face 0's. No face is paired with its own.
        val wrong = faces.indices.map { i -> bodies.first { owner(it) == owner(faces[(i + 1) % 3]) } }
        // A pair taken back by tapping its slot frees the face and the outfit.
        drop(game, faces[0], wrong[0])
        // Tapping the first result slot takes the pair back. Face and outfit show again, the slot
        // hides and the game description returns.
        game.findViewById<View>(R.id.result_one).performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE), listOf(faces[0], wrong[0],
                game.findViewById(R.id.result_one), game.findViewById(R.id.description_game)).map { it.visibility })
        for (i in faces.indices) drop(game, faces[i], wrong[i])
        val result = game.findViewById<View>(R.id.result_container)
        // Zero of 3 correct still earns 75 points.
        assertEquals("75|You matched 0 of 3", shownPoints(result))
        assertEquals("Better luck next time!", text(result, R.id.result_title))
        assertEquals(listOf("Incorrect|Emma", "Incorrect|Lucas", "Incorrect|Nora"), results(game.findViewById(R.id.result_pager), R.id.result_status, R.id.result_name))
        game.findViewById<View>(R.id.game_cancel_btn).performClick()
        assertTrue(game.isFinishing)
        // A replay earns nothing: the results show without the points circle and text.
        val again = play(13, MatchGameActivity::class.java)
        playMatch(again)
        // The replay is played correctly, and its first page confirms the answers were checked.
        assertEquals("Correct|Emma", results(again.findViewById(R.id.result_pager), R.id.result_status, R.id.result_name)[0])
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.circle_layout, R.id.result_description).map { again.findViewById<View>(it).visibility })
        assertEquals(495, points())
    }
}
