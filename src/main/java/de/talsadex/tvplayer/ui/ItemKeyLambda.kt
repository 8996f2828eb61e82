package de.talsadex.tvplayer.ui

/**
 * Maps a list index to the key of the item at that index; index must be within items.
 */
private class ItemKeyLambda(
        private val key: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : (Int) -> Any? {
        override fun invoke(
            index: Int
        ): Any? {
            return key(items[index])
        }
    }
