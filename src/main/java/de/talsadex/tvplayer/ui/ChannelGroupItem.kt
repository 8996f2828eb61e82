/*
 * Draws one group row in a lazy list. It looks up the group name and its count by index, and marks
 * the row selected when the name matches the current group. Lock toggling and selection go to
 * action objects that share the locked set, the group state, the unlock tick and the pending PIN
 * callback.
 */
package de.talsadex.tvplayer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.talsadex.tvplayer.data.Playlist

/**
 * Row content for one group in a lazy list; index is the row index and must be within items.
 */
internal class ChannelGroupItem(
    private val items: List<String>,
    private val groupCounts: LinkedHashMap<String, Int>,
    private val locked: Set<String>,
    private val playlist: Playlist,
    private val group: MutableState<String>,
    private val ctx: android.content.Context,
    private val unlockTick: androidx.compose.runtime.MutableIntState,
    private val pinFor: MutableState<(() -> Unit)?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val gr = items[index]
        // This is null when the group has no entry in groupCounts, and it is passed to GroupRow as
        // is.
        val c = groupCounts[gr]
        val sel = group.value == gr
        // Locked groups are keyed as "<playlistId>|<group>"
        val isLocked = locked.contains("${playlist.id}|$gr")
        // The action is remembered per group, so it is rebuilt only when a listed key changes;
        // unlockTick and pinFor are not keys.
        val onPin = remember(playlist, locked, group, ctx, gr) {
            ToggleGroupLockAction(
                gr,
                playlist,
                locked,
                ctx,
                unlockTick,
                group,
                pinFor
            )
        }
        // Selection needs no context, so ctx is neither passed nor used as a key here.
        val onUnlock = remember(playlist, locked, group, gr) {
            SelectGroupAction(
                gr,
                playlist,
                locked,
                unlockTick,
                group,
                pinFor
            )
        }
        GroupRow(
            name = gr,
            count = c,
            selected = sel,
            fav = false,
            isLocked = isLocked,
            onToggleLock = onPin,
            onClick = onUnlock
        )
    }
}
