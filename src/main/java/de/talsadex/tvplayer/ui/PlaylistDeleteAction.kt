package de.talsadex.tvplayer.ui

import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist

/** Löschen — über guarded abgesichert; merkt sich den Löschkandidaten. */
private class PlaylistDeleteAction(
    private val playlist: Playlist,
    private val deleteTarget: MutableState<Playlist?>,
    private val pinFor: MutableState<(() -> Unit)?>,
) : () -> Unit {
    /**
     * Only stores the candidate in deleteTarget; this action itself removes nothing.
     */
    override fun invoke() = guarded(pinFor, playlist) { deleteTarget.value = playlist }
}
