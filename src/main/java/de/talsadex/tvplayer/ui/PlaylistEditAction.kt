package de.talsadex.tvplayer.ui

import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist

/** Bearbeiten — über guarded abgesichert. */
private class PlaylistEditAction(
    private val playlist: Playlist,
    private val onEdit: (Playlist) -> Unit,
    private val pinFor: MutableState<(() -> Unit)?>,
) : () -> Unit {
    /**
     * onEdit is passed only as the guarded block; this class never calls it directly.
     */
    override fun invoke() = guarded(pinFor, playlist) { onEdit(playlist) }
}
