package de.talsadex.tvplayer.ui

import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist

/** Anzeigen — über guarded abgesichert; setzt revealFor. */
private class PlaylistRevealAction(
    private val playlist: Playlist,
    private val revealFor: MutableState<Playlist?>,
    private val pinFor: MutableState<(() -> Unit)?>,
) : () -> Unit {
    /**
     * Only sets revealFor to this playlist, and only from within the guarded block.
     */
    override fun invoke() = guarded(pinFor, playlist) { revealFor.value = playlist }
}
