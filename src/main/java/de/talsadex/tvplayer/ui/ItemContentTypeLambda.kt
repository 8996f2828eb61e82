package de.talsadex.tvplayer.ui

/**
 * Maps a list index to the content type of the item at that index; p1 must be within items.
 */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        p1: Int
    ): Any? {
        return contentType(items.get(p1))
    }
}
