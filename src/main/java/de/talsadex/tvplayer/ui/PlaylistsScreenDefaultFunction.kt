/*
 * Supplies a function that ignores its argument and always returns null.
 */
package de.talsadex.tvplayer.ui

internal object PlaylistsScreenDefaultFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
