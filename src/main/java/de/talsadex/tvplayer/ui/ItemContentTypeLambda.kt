package de.talsadex.tvplayer.ui

/**
 * Maps a list index to the content type of the item at that index; index must be within items.
 */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType(items[index])
    }
}
