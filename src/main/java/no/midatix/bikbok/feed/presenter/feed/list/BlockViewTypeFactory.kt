/*
 * Maps a block's type string to a RecyclerView view type, where each view type is itself a layout
 * resource id, so one value names both the row kind and the layout to inflate.
 */
package no.midatix.bikbok.feed.presenter.feed.list

import android.util.Log

import no.midatix.bikbok.R
import no.midatix.bikbok.feed.model.block.BlockFactory

object BlockViewTypeFactory {
    private val LOG_TAG = this.javaClass.simpleName

    /**
     * Returned for null or unknown types and logged as an error; it matches none of the layout ids
     * below.
     */
    private val NO_VIEW = -1
    val ARTICLE = R.layout.view_feed_block_article
    val VIDEO = R.layout.view_feed_block_video
    val YES_NO = R.layout.view_feed_block_game_yes_no
    val GAME = R.layout.view_feed_block_game
    val SPOTIFY = R.layout.view_feed_block_spotify
    val ADVERT = R.layout.view_feed_block_advert
    val PRODUCT = R.layout.view_feed_block_product


    /**
     * Several block types share one view type: DIRECT renders as ARTICLE, and the five game kinds
     * all render as GAME.
     */
    fun getViewType(blockType: String?): Int {
        return if (blockType == BlockFactory.ARTICLE || blockType == BlockFactory.DIRECT) {
            ARTICLE
        } else if (blockType == BlockFactory.ADVERT) {
            ADVERT
        } else if (blockType == BlockFactory.PRODUCT) {
            PRODUCT
        } else if (blockType == BlockFactory.SPOTIFY) {
            SPOTIFY
        } else if (blockType == BlockFactory.VIDEO) {
            VIDEO
        } else if (blockType == BlockFactory.YES_NO_GAME) {
            YES_NO
        } else if (blockType == BlockFactory.QUOTE_GAME || blockType == BlockFactory.MEMORY_GAME || blockType == BlockFactory.PRODUCT_GAME || blockType == BlockFactory.MATCH_GAME || blockType == BlockFactory.POLL_GAME) {
            GAME
        } else {
            Log.e(LOG_TAG, "there is no view for type : " + blockType)
            NO_VIEW
        }
    }
}
