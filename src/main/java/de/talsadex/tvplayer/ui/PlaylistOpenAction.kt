package de.talsadex.tvplayer.ui

import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist

/** Öffnen — über guarded abgesichert. */
private class PlaylistOpenAction(
    private val playlist: Playlist,
    private val onOpen: (Playlist) -> Unit,
    private val pinFor: MutableState<(() -> Unit)?>,
) : () -> Unit {
    /**
     * onOpen is passed only as the guarded block; this class never calls it directly.
     */
    override fun invoke() = guarded(pinFor, playlist) { onOpen(playlist) }
}
