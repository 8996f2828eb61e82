package de.talsadex.tvplayer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist
import de.talsadex.tvplayer.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Nachladen — über guarded abgesichert; setzt busy während des Ladevorgangs. */
private class PlaylistRefreshAction(
    private val scope: CoroutineScope,
    private val playlist: Playlist,
    private val context: Context,
    private val busy: MutableState<String?>,
    private val pinFor: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        guarded(pinFor, playlist) {
            scope.launch {
                busy.value = playlist.id
                try {
                    val refreshed = Repo.refreshPlaylist(playlist)
                    toast(context, "${refreshed.name}: ${refreshed.channelCount} Einträge geladen")
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope stops the refresh, instead of falling
                    // into the generic catch and showing an error toast.
                    throw e
                } catch (e: Exception) {
                    toast(context, "Fehler: ${e.message}")
                } finally {
                    // Always cleared when the coroutine ends, whether it succeeded, failed or was
                    // cancelled.
                    busy.value = null
                }
            }
        }
    }
}
