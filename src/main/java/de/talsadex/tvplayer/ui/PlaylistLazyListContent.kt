package de.talsadex.tvplayer.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist
import kotlinx.coroutines.CoroutineScope

/**
 * Captures every input once; each call passes them unchanged to playlistLazyListContent, with the
 * receiving LazyListScope appended last.
 */
internal class PlaylistLazyListContent(
    private val items: List<Playlist>,
    private val onOpen: (Playlist) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onEdit: (Playlist) -> Unit,
    private val pinFor: MutableState<(() -> Unit)?>,
    private val deleteTarget: MutableState<Playlist?>,
    private val revealFor: MutableState<Playlist?>,
    private val busy: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) = playlistLazyListContent(items, onOpen, scope, context, onEdit, pinFor, deleteTarget, revealFor, busy, p1)
}
