package de.talsadex.tvplayer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist

internal class ChannelsFavoritesGroupItem(
    private val playlist: Playlist,
    private val locked: Set<String>,
    private val group: MutableState<String>,
    private val unlockTick: MutableIntState,
    private val pinFor: MutableState<(() -> Unit)?>
) {
  /**
   * A null count is passed because this class has no channel list of its own to size.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope): Unit = GroupRow(
      name = "★ Favoriten",
      count = null,
      selected = group.value == "\u0000fav",
      fav = false,
      onToggleLock = null,
      onClick = { selectGroup(playlist, locked, unlockTick, group, pinFor, "\u0000fav") }
  )
}
