/*
 * Operations a presenter calls on the feed model: starting, extending and cancelling fetches, and
 * reading fetched blocks by position, by range or whole.
 */
package no.midatix.bikbok.feed.model

import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.login.model.Profile

interface ProvidedFeedModelOps {
    fun fetchCachedContent()
    fun fetchContent()
    fun fetchMore()
    fun getItemCount(): Int
    fun getBlockAtPosition(position: Int): FeedBlock?
    fun getBlocks(firstPosition: Int, lastPosition: Int): List<FeedBlock>
    fun getBlocks(): List<FeedBlock>
    /**
     * Declared nullable, but FeedModel returns indexOf's -1 for an absent block rather than null.
     */
    fun getBlockPosition(block: FeedBlock): Int?
    fun cancelRequest()
    fun getProfile(): Profile?
}
