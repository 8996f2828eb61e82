package de.talsadex.tvplayer.ui

import de.talsadex.tvplayer.data.Channel

@Suppress("unused")
class ChannelItemContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    /**
     * Always null; an index outside items still throws first.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the lookup only checks the index.
        items[index]
        return null
    }
}
