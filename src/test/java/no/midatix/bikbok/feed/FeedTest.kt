/*
 * Drives the feed screen end to end under Robolectric against the test backend. It covers each
 * block type and its view holder, paging, pull to refresh, and failure and recovery. It also
 * covers the membership header and the taps that open articles, shop pages, players, games and the
 * favorites list. start signs in and waits for the first rows; row scrolls a position into view
 * and gives its holder once bound. Server state is read back through points and likes, and child
 * activities' results are delivered by hand through the shadow activity.
 */
package no.midatix.bikbok.feed

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.toDp
import no.midatix.bikbok.feed.model.block.BlockFactory
import no.midatix.bikbok.feed.model.block.ProductBlock
import no.midatix.bikbok.feed.model.block.SpotifyBlock
import no.midatix.bikbok.feed.model.block.game.FeedBlockGame
import no.midatix.bikbok.feed.presenter.favorite.list.FavoriteItemViewHolder
import no.midatix.bikbok.feed.presenter.feed.list.BlockViewTypeFactory
import no.midatix.bikbok.feed.presenter.feed.list.FeedPresenter
import no.midatix.bikbok.feed.presenter.feed.list.delagate.*
import no.midatix.bikbok.feed.view.activity.ArticleWebViewActivity
import no.midatix.bikbok.feed.view.favorite.list.FavoriteListActivity
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.game.view.activity.PollGameActivity
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.texts
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class FeedTest : AppTest() {
    lateinit var main: MainContainerActivity
    lateinit var feed: FeedFragment
    /**
     * Looked up each time, since the fragment gets a new view when the feed is shown again.
     */
    val list: RecyclerView get() = feed.view!!.findViewById(R.id.feed_recycler_view)
    /**
     * The presenter's model, so tests can read or edit the blocks behind the rows.
     */
    val blocks get() = (feed.presenter as FeedPresenter).model.getBlocks()
    /**
     * A new client each time, using the tokens stored at sign-in.
     */
    val api get() = Backend(app).api

    fun start(phone: String = KARI) {
        main = startSignedIn(phone)
        // The feed is found among the container's fragments by type; the wait then holds until the
        // first page has rows.
        feed = main.supportFragmentManager.fragments.first { it is FeedFragment } as FeedFragment
        waitUntil { list.adapter!!.itemCount > 0 }
    }

    /** Scrolls the feed to [position] and gives its row. */
    fun row(position: Int): RecyclerView.ViewHolder {
        list.scrollToPosition(position)
        // Runs the posted layout pass so the scrolled-to row gets bound.
        idle()
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!
    }

    /**
     * Runs 100 ms of posted and delayed main-looper work without real waiting.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Each pair is an action and a y; all events share time 0 and the given x.
     */
    fun touch(view: View, vararg steps: Pair<Int, Float>, x: Float = 10f) =
        steps.forEach { (action, y) -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }

    @Test
    fun feedShowsEveryBlockTypeRefreshesAndPages() {
        start()
        // Records insert notifications, to show that paging adds rows instead of reloading the
        // list.
        val inserted = mutableListOf<Pair<Int, Int>>()
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(from: Int, count: Int) { inserted += from to count }
        })
        // The block types with holders of their own; every other type must get
        // GameBlockViewHolder.
        val holders = mapOf("articles" to ArticleBlockViewHolder::class, "directs" to ArticleBlockViewHolder::class,
            "adverts" to AdvertBlockViewHolder::class, "products" to ProductBlockViewHolder::class,
            "videos" to VideoBlockViewHolder::class, "spotifies" to SpotifyBlockViewHolder::class,
            "yes-no-games" to YesNoBlockViewHolder::class)
        val types = blocks.map { it.type!! }
        // Twelve types on page 1: the seven keys above and five that go to the game holder.
        assertEquals(12, types.toSet().size)
        types.forEachIndexed { i, type ->
            val holder = row(i)
            assertEquals(type, holders[type] ?: GameBlockViewHolder::class, holder::class)
            // No separator next to an advert.
            holder.itemView.findViewById<View?>(R.id.divider_feed)?.let {
                // The divider shows unless the next block is an advert; for the last row getOrNull
                // gives null, so its divider shows.
                assertEquals("$i", types.getOrNull(i + 1) != "adverts", it.visibility == View.VISIBLE)
            }
            if (holder is GameBlockViewHolder) {
                assertEquals((blocks[i] as FeedBlockGame).feedTitle, holder.title.text)
                // The same color the feed answer carries in its X-Primary-Color header.
                waitUntil { (holder.image.background as? ColorDrawable)?.color == Color.parseColor("#D6336C") }
                val x = holder.blackSquare.x
                // A 40 px scroll must move the black square of a game row.
                list.scrollBy(0, 40)
                waitUntil { holder.blackSquare.x != x }
            }
            if (holder is AdvertBlockViewHolder) {
                // A shown advert row sets the feed's background image.
                waitUntil { feed.view!!.findViewById<ImageView>(R.id.feed_background).drawable != null }
            }
        }
        // Showing the last rows of page 1 fetched page 2, four more rows.
        waitUntil { list.adapter!!.itemCount == 24 }
        // One insertion of 4 rows at 20: page 1's rows stay and are not notified again.
        assertEquals(listOf(20 to 4), inserted)
        // Reaching row 23 asks for page 3.
        row(23)
        // Page 3 is empty: the end of the feed. A pull from the top reloads page 1, and paging starts again.
        val refresh = feed.view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        row(0)
        // A drag from y 10 to 600 pulls far enough to start a refresh.
        touch(refresh, MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 600f,
            MotionEvent.ACTION_UP to 600f)
        assertTrue(refresh.isRefreshing)
        // The spinner's end calls the layout's listener; its view animation does not run here.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()
        // The refresh replaces the list with page 1's 20 rows and stops the spinner.
        waitUntil { list.adapter!!.itemCount == 20 && !refresh.isRefreshing }
        // Paging starts over: row 19 fetches page 2 again.
        row(19)
        waitUntil { list.adapter!!.itemCount == 24 }
    }

    @Test
    fun failedLoadsStopTheSpinnerShowTheErrorAndTheFailedPageComesLater() {
        // The backend is stopped after sign-in, so the first load fails.
        main = startMain(offline = true).get()
        feed = main.supportFragmentManager.fragments.first { it is FeedFragment } as FeedFragment
        val refresh = feed.view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        val error = app.getString(R.string.network_error)
        // The failure stops the spinner and shows the network error in a Snackbar.
        waitUntil { !refresh.isRefreshing && error in texts(main.window.decorView) }
        // The long Snackbar then goes away by itself.
        waitUntil { error !in texts(main.window.decorView) }
        // Restarted on the same port, so the URL already in use still reaches it.
        val port = System.getProperty("backend.url").substringAfterLast(':').toInt()
        server.start(port)
        // The refresh is started directly, without a pull.
        feed.onRefresh()
        waitUntil { list.adapter!!.itemCount == 20 }
        server.stop()
        // Row 19 asks for page 2 while the server is down, so that load fails.
        row(19)
        waitUntil { error in texts(main.window.decorView) }
        server.start(port)
        // Any scroll while the last row is in sight asks again for the failed page.
        list.scrollBy(0, -1)
        waitUntil { list.adapter!!.itemCount == 24 }
    }

    @Test
    fun headerShowsMembershipProgressRefreshedFromServer() {
        // AINO's profile has 5200 points and level three, so only the third label is selected.
        start(AINO)
        val progress = { feed.view?.findViewById<TextView>(R.id.progress_indicator)?.text.toString() }
        waitUntil { progress() == "5200 points" }
        val header = feed.view!!
        assertEquals(listOf(false, false, true, false),
            listOf(R.id.level_one, R.id.level_two, R.id.level_three, R.id.level_four).map { header.findViewById<View>(it).isSelected })
        // Bar width: the screen width less 8 dp on each side.
        val bar = main.getScreenSize().x - 8.toDp(main) * 2
        // Worked: a 1000 px bar gives 500 + 4 * 250 / 100 = 510; the integer divisions run left to
        // right.
        assertEquals(bar / 2 + 200 / 50 * (bar / 4) / 100, header.findViewById<View>(R.id.user_progress).layoutParams.width)
        // Points earned elsewhere show when the feed is opened again from the drawer.
        api.readArticle(JsonObject().apply { addProperty("articleId", "1001") }).execute()
        // Another drawer item destroys the feed's view; coming back creates a new one, which
        // fetches the profile again.
        main.onMenuItemClick(1)
        waitUntil { feed.view == null }
        main.onMenuItemClick(0)
        waitUntil { progress() == "5210 points" }
    }

    @Test
    fun articleAndDirectOpenTheWebViewAndAreReadAdvertOpensIt() {
        start()
        val before = points()
        // Row 0 opens the web view, and reading it earns 10 points on the server.
        row(0).itemView.performClick()
        val web = open(ArticleWebViewActivity::class.java)
        assertEquals("NEW SEASON, NEW COLOURS", web.findViewById<Toolbar>(hyper.no.bikbok.R.id.toolbar).title)
        waitUntil { points() == before + 10 }
        row(6).itemView.performClick()
        // Another article-type row passes its own id to the web view.
        assertEquals("1007", nextStarted()!!.getStringExtra(ArticleWebViewActivity.ARTICLE_ID_EXTRA))
        row(3).itemView.performClick()
        val advert = nextStarted()!!
        assertEquals(ArticleWebViewActivity::class.java.name, advert.component!!.className)
        assertEquals("Student weekend", advert.getStringExtra(ArticleWebViewActivity.TITLE_EXTRA))
        // An advert opens the same web view with a title but no article id.
        assertFalse(advert.hasExtra(ArticleWebViewActivity.ARTICLE_ID_EXTRA))
    }

    @Test
    fun productHeartLikesAndUnlikesAndShopNowOpensTheShop() {
        start()
        // Row 1 is a product that KARI already likes.
        val product = row(1) as ProductBlockViewHolder
        assertEquals("Ribbed knit sweater", product.name.text)
        assertTrue(product.favorite.isSelected)
        // The heart flips at once; the server follows later.
        product.favorite.performClick()
        assertFalse(product.favorite.isSelected)
        waitUntil { "5001" !in likes() }
        product.favorite.performClick()
        // Liking again shows the wearIt view.
        assertEquals(View.VISIBLE, product.wearIt.visibility)
        waitUntil { "5001" in likes() }
        // Buy opens the product's shop page through ACTION_VIEW.
        product.buy.performClick()
        val shop = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals("https://shop.example.com/products/5001", shop.dataString)
        // Price choice: the price, or the offered price while on sale.
        assertEquals("399.-", product.price.text)
        // Row 12 is on sale, so its offered price shows.
        assertEquals("199.-", (row(12) as ProductBlockViewHolder).price.text)
    }

    @Test
    fun videoAndSpotifyOpenOutsidePlayers() {
        start()
        // Row 5 is a video, opened through ACTION_VIEW with a video type so an outside player
        // takes it.
        row(5).itemView.performClick()
        val video = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals("https://video.example.com/autumn-shoot/playlist.m3u8", video.dataString)
        assertEquals("video/*", video.type)
        val spotify = row(8)
        spotify.itemView.performClick()
        val player = nextStarted()!!
        assertEquals("https://music.example.com/playlists/friday-mix", player.dataString)
        // Only the NEW_TASK bit is checked; other flags may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, player.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        (blocks[8] as SpotifyBlock).url = null
        spotify.itemView.performClick()
        // With no URL the tap starts nothing.
        assertNull(nextStarted())
    }

    @Test
    fun yesNoRecordsTheTappedRowsAnswerAndReturns() {
        // Served with the two yes/no games one after the other, so both rows are bound at once.
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        // Moves the second yes/no game to just after the first, then serves that data from a
        // restarted backend.
        val items = data["feed"].asJsonArray.toMutableList()
        val games = items.filter { it.asJsonObject["type"].asString == "yes-no-games" }
        items.remove(games[1])
        items.add(items.indexOf(games[0]) + 1, games[1])
        data.add("feed", JsonArray().apply { items.forEach { add(it) } })
        restartBackend(data.toString())
        start()
        val first = row(2) as YesNoBlockViewHolder
        // Brings row 3 into view as well, so both rows are bound.
        list.scrollBy(0, 200)
        val second = list.findViewHolderForAdapterPosition(3) as YesNoBlockViewHolder
        val before = points()
        // The touch lands one pixel inside the button's right edge.
        touch(first.button, MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_UP to 1f, x = first.button.width - 1f)
        // The tapped row shows its answer, while the other row keeps its question.
        waitUntil { first.question.text == "Classic! One piece of denim at a time." }
        assertEquals("Socks with sandals: yes or no?", second.question.text)
        // Answering earns 10 points on the server.
        waitUntil { points() == before + 10 }
        // Afterwards the row shows its question again.
        waitUntil { first.question.text == "Denim on denim: yes or no?" }
    }

    @Test
    fun favoritesSelectUnlikeShopAndHandUnlikedIdsToTheFeed() {
        signIn(KARI)
        // Signed in first to like two more products, so the list holds four.
        listOf("5002", "5003").forEach { api.createLike(it).execute() }
        start()
        assertTrue((row(1) as ProductBlockViewHolder).favorite.isSelected)
        feed.view!!.findViewById<View>(R.id.feed_favorites).performClick()
        val favorites = open(FavoriteListActivity::class.java)
        val grid = favorites.findViewById<RecyclerView>(R.id.recycler_likes)
        // Scrolls to a cell, runs layout and gives its holder.
        val cell = { i: Int -> grid.scrollToPosition(i); idle(); grid.findViewHolderForAdapterPosition(i) as FavoriteItemViewHolder }
        val names = { (0..3).map { cell(it).name.text.toString() } }
        // Waits for all four cells to be fetched and bound.
        waitUntil { grid.adapter?.itemCount == 4 && grid.findViewHolderForAdapterPosition(3) != null }
        val fetched = listOf("Ribbed knit sweater", "White sneakers", "Sequin top", "Satin blouse")
        assertEquals(fetched, names())
        // A selected cell in the right column moves left to span the row; deselected, it moves back.
        cell(0).image.performClick()
        idle()
        // A selected cell shows its shop button.
        assertEquals(View.VISIBLE, cell(0).button.visibility)
        cell(3).image.performClick()
        idle()
        assertEquals(listOf("Ribbed knit sweater", "White sneakers", "Satin blouse", "Sequin top"), names())
        // The selected cell now sits at position 2; tapping it there deselects it.
        cell(2).image.performClick()
        idle()
        assertEquals(fetched, names())
        cell(0).like.performClick()
        // The heart in the grid unlikes on the server.
        waitUntil { "5001" !in likes() }
        cell(0).image.performClick()
        idle()
        // The unliked cell stays in the grid, with its heart off.
        assertFalse(cell(0).like.isSelected)
        cell(0).button.performClick()
        assertEquals("https://shop.example.com/products/5001", nextStarted()!!.dataString)
        favorites.onBackPressed()
        // Robolectric does not route the result back, so it is handed to the main activity by
        // hand.
        shadowOf(main).receiveResult(favorites.intent, shadowOf(favorites).resultCode, shadowOf(favorites).resultIntent)
        // The unliked id reaches the feed's model and its row.
        assertFalse((blocks[1] as ProductBlock).variant!!.liked!!)
        assertFalse((row(1) as ProductBlockViewHolder).favorite.isSelected)
    }

    @Test
    fun gameBlockOpensItsGameAndLikedIdsComeBack() {
        start()
        // Found by id, since its position depends on the served data.
        val product = blocks.indexOfFirst { (it as? ProductBlock)?.variant?.id == "5003" }
        assertFalse((row(product) as ProductBlockViewHolder).favorite.isSelected)
        row(4).itemView.performClick()
        val game = open(PollGameActivity::class.java)
        // The block goes to the game as a serializable extra.
        assertEquals("1005", (game.intent.getSerializableExtra(FeedBlockGame.SERIALIZABLE) as FeedBlockGame).id)
        // The game hands back the products liked while playing, under the favorites list's key.
        val liked = Intent().putStringArrayListExtra(FeedFragment.FAVORITE_ACTIVITY_REMOVED_PRODUCTS, arrayListOf("5003"))
        // Delivered for the game's request, so the feed adds the ids as likes.
        shadowOf(main).receiveResult(game.intent, Activity.RESULT_OK, liked)
        assertTrue((row(product) as ProductBlockViewHolder).favorite.isSelected)
    }

    @Test
    fun unknownBlockTypesAreDropped() {
        // Each step rejects an unknown type: no block, view type -1, and no holder for -1.
        assertNull(BlockFactory.getBlock("polls", JsonObject()))
        assertEquals(-1, BlockViewTypeFactory.getViewType("polls"))
        assertNull(BlockDelegateFactory.getViewHolder(null, -1))
    }
}
