/*
 * Captures context, visible and index so that invoking it starts playback at that position.
 */
package de.talsadex.tvplayer.ui

import android.content.Context

import de.talsadex.tvplayer.data.Channel

@Suppress("unused")
class StartPlaybackAction(
    private val context: Context,
    private val visible: List<Channel>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        startPlayback(context, visible, index)
    }
}
