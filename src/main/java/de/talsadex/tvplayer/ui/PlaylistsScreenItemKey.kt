/*
 * Turns a list index into a key by passing that item to key.
 */
package de.talsadex.tvplayer.ui

internal class PlaylistsScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
