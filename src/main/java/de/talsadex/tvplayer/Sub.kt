/*
 * Screens that replace a section's content; Edit(null) means a new playlist.
 */
package de.talsadex.tvplayer

import de.talsadex.tvplayer.data.Playlist

sealed interface Sub {
    data class Channels(val playlist: Playlist) : Sub
    data class Edit(val playlist: Playlist?) : Sub
}
