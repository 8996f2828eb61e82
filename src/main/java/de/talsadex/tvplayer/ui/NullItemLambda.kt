/*
 * Function object that ignores its argument and always returns null.
 */
package de.talsadex.tvplayer.ui

private object NullItemLambda : (Any?) ->Nothing? {
    override fun invoke(
        item: Any?
    ): Nothing? {
        return null
    }
}
