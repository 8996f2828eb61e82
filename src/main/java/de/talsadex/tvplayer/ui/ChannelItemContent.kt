/*
 * Draws one lazy-list row: the channel at the given index, its programme at now from the cached
 * guide, its favourite flag, plus tap and favourite actions.
 */
package de.talsadex.tvplayer.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.talsadex.tvplayer.data.Channel
import de.talsadex.tvplayer.data.Repo

@Suppress("unused")
class ChannelItemContent(
    private val items: List<Channel>,
    private val now: Long,
    private val favKeys: HashSet<String>,
    private val wide: Boolean,
    private val context: Context,
    private val visible: List<Channel>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val ch = items[index]
        val epg = Repo.cachedEpg(ch.playlistId)
        // Null when no guide is cached for the channel's playlist.
        val prog = epg?.now(ch, now)
        val isFav = favKeys.contains(ch.key)
        // The same index then selects from visible for playback.
        val onTap = remember(context, visible, index) { StartPlaybackAction(context, visible, index) }
        val onFav = remember(ch) { ToggleFavoriteAction(ch) }
        ChannelRow(ch, prog, now, isFav, wide, onTap, onFav = onFav)
    }
}
