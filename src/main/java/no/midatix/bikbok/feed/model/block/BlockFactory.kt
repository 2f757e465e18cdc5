/*
 * Turns a feed item's type string and its attributes object into the matching FeedBlock subclass,
 * using one shared Gson instance. The type and the attributes are passed separately, and only the
 * attributes are deserialized. So the block's id and type fields are filled only when those keys
 * appear inside the attributes. An unknown type is logged and yields null, which callers must
 * handle.
 */
package no.midatix.bikbok.feed.model.block

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject

import no.midatix.bikbok.feed.model.block.game.MatchGameBlock
import no.midatix.bikbok.feed.model.block.game.MemoryGameBlock
import no.midatix.bikbok.feed.model.block.game.PollGameBlock
import no.midatix.bikbok.feed.model.block.game.ProductGameBlock
import no.midatix.bikbok.feed.model.block.game.QuoteGameBlock
import no.midatix.bikbok.feed.model.block.game.YesNoGameBlock

object BlockFactory {

    private val LOG_TAG = javaClass.simpleName

    /**
     * Type keys are compared exactly and case-sensitively against the incoming type string.
     */
    val ARTICLE = "articles"
    val DIRECT = "directs"

    val PRODUCT = "products"
    val ADVERT = "adverts"
    val SPOTIFY = "spotifies"
    val VIDEO = "videos"

    // Game block types
    val QUOTE_GAME = "quote-games"
    val MEMORY_GAME = "memory-games"
    val PRODUCT_GAME = "product-games"
    val MATCH_GAME = "match-games"
    val POLL_GAME = "poll-games"
    val YES_NO_GAME = "yes-no-games"

    private val gson = Gson()

    fun getBlock(type: String, attributes: JsonObject): FeedBlock? {
        return when (type) {
            // Both "articles" and "directs" produce an ArticleBlock, so the two kinds can't be
            // told apart by class afterwards.
            ARTICLE, DIRECT -> gson.fromJson(attributes, ArticleBlock::class.java)
            ADVERT -> gson.fromJson(attributes, AdvertBlock::class.java)
            PRODUCT -> gson.fromJson(attributes, ProductBlock::class.java)
            SPOTIFY -> gson.fromJson(attributes, SpotifyBlock::class.java)
            VIDEO -> gson.fromJson(attributes, VideoBlock::class.java)
            QUOTE_GAME -> gson.fromJson(attributes, QuoteGameBlock::class.java)
            MEMORY_GAME -> gson.fromJson(attributes, MemoryGameBlock::class.java)
            PRODUCT_GAME -> gson.fromJson(attributes, ProductGameBlock::class.java)
            MATCH_GAME -> gson.fromJson(attributes, MatchGameBlock::class.java)
            POLL_GAME -> gson.fromJson(attributes, PollGameBlock::class.java)
            YES_NO_GAME -> gson.fromJson(attributes, YesNoGameBlock::class.java)
            else -> {
                Log.e(LOG_TAG, "No block for type: $type !")
                null
            }
        }
    }
}
