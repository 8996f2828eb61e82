/*
 * Builds a list key for an index by passing it and its channel to key.
 */
package de.talsadex.tvplayer.ui

import de.talsadex.tvplayer.data.Channel

@Suppress("unused")
class ChannelItemKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
