/*
 * Binds one group key g to selectGroup, so a row can take a plain no-argument click handler.
 */
package de.talsadex.tvplayer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist

internal class SelectGroupAction(
    private val g: String,
    private val playlist: Playlist,
    private val locked: Set<String>,
    private val unlockTick: MutableIntState,
    private val group: MutableState<String>,
    private val pinFor: MutableState<(() -> Unit)?>
) : () -> Unit {
  /**
   * Each call repeats selectGroup with the same captured arguments, and nothing is cached between
   * clicks.
   */
  override fun invoke(): Unit =
      selectGroup(playlist, locked, unlockTick, group, pinFor, g)
}
