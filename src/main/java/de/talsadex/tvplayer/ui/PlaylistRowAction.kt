package de.talsadex.tvplayer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist
import kotlinx.coroutines.CoroutineScope

internal class PlaylistRowAction(
    private val playlist: Playlist,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val pinFor: MutableState<(() -> Unit)?>,
    private val deleteTarget: MutableState<Playlist?>,
    private val revealFor: MutableState<Playlist?>,
    private val menuOpen: MutableState<Boolean>,
    private val dialogOpen: MutableState<Boolean>,
    private val context: Context,
    private val onConfirm: () -> Unit,
) : () -> Unit {
    /**
     * The states are passed as MutableState references, so playlistRowAction sees their values at
     * call time, not at construction.
     */
    override fun invoke() = playlistRowAction(playlist, scope, busy, pinFor, deleteTarget, revealFor, menuOpen, dialogOpen, context, onConfirm)
}
