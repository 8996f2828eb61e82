package de.talsadex.tvplayer.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.talsadex.tvplayer.data.Playlist
import kotlinx.coroutines.CoroutineScope

/**
 * Content of one row in the playlists list: renders the playlist card and wires up
 * its open, play, edit, delete and reveal actions.
 */
internal class PlaylistItemContent(
    private val items: List<Playlist>,
    private val onOpen: (Playlist) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val ctx: Context,
    private val onEdit: (Playlist) -> Unit,
    private val busy: MutableState<String?>,
    private val pinFor: MutableState<Playlist?>,
    private val deleteTarget: MutableState<Playlist?>,
    private val revealFor: MutableState<Playlist?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items; otherwise the lookup throws.
        val p = items[index]
        // Only the row whose id equals busy.value shows as busy, and null marks no row busy.
        val busyHere = busy.value == p.id
        PlaylistCard(
            playlist = p,
            busy = busyHere,
            onOpen = remember(p, onOpen) {
                PlaylistOpenAction(p, onOpen, pinFor)
            },
            onPlay = remember(p, coroutineScope, ctx) {
                PlaylistPlayAction(p, coroutineScope, ctx, busy, pinFor)
            },
            onEdit = remember(p, onEdit) {
                PlaylistEditAction(p, onEdit, pinFor)
            },
            onDelete = remember(p) {
                PlaylistDeleteAction(p, deleteTarget, pinFor)
            },
            onReveal = remember(p) {
                PlaylistRevealAction(p, revealFor, pinFor)
            },
        )
    }
}
