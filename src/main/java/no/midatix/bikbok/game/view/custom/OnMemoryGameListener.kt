/*
 * Receives clicks on a memory card's cover, with the card and its item.
 */
package no.midatix.bikbok.game.view.custom

import no.midatix.bikbok.feed.model.block.game.MemoryGameBlockItem

interface OnMemoryGameListener {
    fun onGameItemClick(view: MemoryGameItemView, item: MemoryGameBlockItem)
}
