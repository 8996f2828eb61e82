/*
 * Binds one group key g, together with the Context that toggleLock takes, into a no-argument
 * action for a row's lock toggle.
 */
package de.talsadex.tvplayer.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Playlist

internal class ToggleGroupLockAction(
    private val g: String,
    private val playlist: Playlist,
    private val locked: Set<String>,
    private val ctx: Context,
    private val unlockTick: MutableIntState,
    private val group: MutableState<String>,
    private val pinFor: MutableState<(() -> Unit)?>
) : () -> Unit {
  /**
   * Each call forwards the captured values unchanged to toggleLock, and the action keeps no state
   * of its own.
   */
  override fun invoke(): Unit =
      toggleLock(playlist, locked, ctx, unlockTick, group, pinFor, g)
}
