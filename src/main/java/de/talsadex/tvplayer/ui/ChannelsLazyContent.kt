/*
 * Wraps channelsListContent as a function object. It holds the grouped channels, the flat channel
 * list and the shared selection and lock state, and on invoke passes them along with the given
 * LazyListScope.
 */
package de.talsadex.tvplayer.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.data.Channel
import de.talsadex.tvplayer.data.Playlist

internal class ChannelsLazyContent(
    private val groupMap: LinkedHashMap<String, List<Channel>>,
    private val channels: List<Channel>,
    private val playlist: Playlist,
    private val locked: Set<String>,
    private val group: MutableState<String>,
    private val unlockTick: MutableIntState,
    private val pinFor: MutableState<(() -> Unit)?>,
    private val context: Context
) : (LazyListScope) -> Unit {
  /**
   * Every invocation reads group, unlockTick and pinFor through the same holders, so later value
   * changes are seen. groupMap and channels stay the instances given at construction.
   */
  override fun invoke(scope: LazyListScope) =
      channelsListContent(groupMap, channels, playlist, locked, group, unlockTick, pinFor, context, scope)
}
