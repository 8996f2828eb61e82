/*
 * Draws one group as a chip in a lazy row, with no count shown. It picks the name by index and
 * marks the chip selected when it equals the current group. Lock toggling and selection go to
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
 * Chip content for one group in a lazy row; index is the row index and must be within items.
 */
internal class ChannelPillItem(
    private val items: List<String>,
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
        val cg = items[index]
        val sel = group.value == cg
        // Locked groups are keyed as "<playlistId>|<group>"
        val isLocked = locked.contains("${playlist.id}|$cg")
        // The action is keyed on the playlist, the locked set, the group state, the context and
        // the name, so a changed locked set yields a fresh action.
        val onPin = remember(playlist, locked, group, ctx, cg) {
            ToggleGroupLockAction(
                cg,
                playlist,
                locked,
                ctx,
                unlockTick,
                group,
                pinFor
            )
        }
        // Selection takes no context, so ctx is neither passed nor used as a key.
        val onUnlock = remember(playlist, locked, group, cg) {
            SelectGroupAction(
                cg,
                playlist,
                locked,
                unlockTick,
                group,
                pinFor
            )
        }
        PillChip(
            text = cg,
            selected = sel,
            isLocked = isLocked,
            onToggleLock = onPin,
            onClick = onUnlock
        )
    }
}
