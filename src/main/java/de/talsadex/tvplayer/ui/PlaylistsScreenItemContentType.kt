/*
 * Turns a list index into its item's content type through the given function.
 */
package de.talsadex.tvplayer.ui

internal class PlaylistsScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
