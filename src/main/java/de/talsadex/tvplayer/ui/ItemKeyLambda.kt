package de.talsadex.tvplayer.ui

/**
 * Maps a list index to the key of the item at that index; p1 must be within items.
 */
private class ItemKeyLambda(
        private val key: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : (Int) -> Any? {
        override fun invoke(
            p1: Int
        ): Any? {
            return key(items.get(p1))
        }
    }
