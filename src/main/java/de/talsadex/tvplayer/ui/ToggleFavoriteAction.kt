/*
 * Each call flips the channel's favourite state in the repository's preferences.
 */
package de.talsadex.tvplayer.ui

import de.talsadex.tvplayer.data.Channel
import de.talsadex.tvplayer.data.Repo

@Suppress("unused")
class ToggleFavoriteAction(
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        Repo.prefs.toggleFavorite(channel)
    }
}
