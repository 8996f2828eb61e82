/*
 * Plays a queue of channels fullscreen with ExoPlayer and draws a Compose overlay over the player
 * view. The activity lifecycle creates the player in onStart and releases it in onStop, and play()
 * builds a media source for the channel at the current index. Player errors and end-of-stream
 * events go through handleError and reconnect, which schedule delayed calls to play() on a
 * main-thread handler. Mutable Compose state fields carry the current channel, the error and
 * status messages, the overlay visibility and the resize mode to PlayerUi. Key presses and overlay
 * buttons both switch channels through zap.
 */
package de.talsadex.tvplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import de.talsadex.tvplayer.data.Channel
import de.talsadex.tvplayer.data.ContentType
import de.talsadex.tvplayer.data.PlayerQueue
import de.talsadex.tvplayer.data.Prefs
import de.talsadex.tvplayer.data.Repo
import de.talsadex.tvplayer.license.LicenseManager
import de.talsadex.tvplayer.ui.ChannelLogo
import de.talsadex.tvplayer.ui.MsTheme
import de.talsadex.tvplayer.ui.Gray400
import de.talsadex.tvplayer.ui.hm
import de.talsadex.tvplayer.ui.MsRed

/** Fullscreen player backed by Media3/ExoPlayer: channel zap, EPG info overlay, fav star,
 *  resize modes, automatic retry on stream errors. */
@OptIn(UnstableApi::class)
class PlayerActivity : ComponentActivity() {

    /**
     * Non-null only between initPlayer and releasePlayer; play and handleError return early while
     * it is null.
     */
    private var exo: ExoPlayer? = null
    /**
     * Assigned inside the AndroidView factory, so it can still be null when initPlayer first runs;
     * both places link view and player to cover either order.
     */
    private var playerView: PlayerView? = null
    /**
     * Runs the delayed reconnect attempts; every play() and releasePlayer clears it so a stale
     * retry cannot replace a channel chosen later.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Position in PlayerQueue.channels, kept wrapped into range by play() and saved across
     * recreation under "idx".
     */
    private var index = 0
    /**
     * Count of consecutive reconnects; STATE_READY and any play() without keepRetries reset it to
     * 0.
     */
    private var retries = 0
    /**
     * Set after one failed attempt with an unknown container so the next attempts load the URL as
     * HLS, and handleError does not try the HLS fallback a second time.
     */
    private var forcedHls = false

    /**
     * The fields from here to resize are Compose state, so writes from the player callbacks
     * recompose PlayerUi.
     */
    private val current = mutableStateOf<Channel?>(null)
    private val error = mutableStateOf<String?>(null)
    private val status = mutableStateOf<String?>(null)
    private val overlayVisible = mutableStateOf(true)
    /**
     * Index into resizeModes and resizeLabels, which are parallel arrays of length 3, so it must
     * stay within 0..2.
     */
    private val resize = mutableIntStateOf(0)
    private val resizeModes = intArrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_FILL,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    )
    private val resizeLabels = arrayOf("Anpassen", "Füllen", "Zoom")

    /**
     * Initializes Repo and LicenseManager before reading the queue; if the queue is empty or the
     * license check fails, the activity finishes without setting any content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Repo.init(applicationContext)
        LicenseManager.init(applicationContext)
        if (PlayerQueue.channels.isEmpty() || !LicenseManager.isAllowed) {
            finish()
            return
        }
        // A saved index wins over the queue's index, and coerceIn clamps it in case the queue
        // shrank, so list[index] stays valid.
        index = (savedInstanceState?.getInt("idx") ?: PlayerQueue.index)
            .coerceIn(0, PlayerQueue.channels.lastIndex)
        // Clamped because the stored preference is used directly as an array index.
        resize.intValue = Repo.prefs.resizeMode.coerceIn(0, 2)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()
        setContent { MsTheme { PlayerUi() } }
    }

    /**
     * Saves only the index; the player is rebuilt in onStart, so the position within a stream is
     * not kept.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("idx", index)
    }

    /**
     * initPlayer returns at once if a player already exists, so repeated onStart calls do not
     * create a second instance.
     */
    override fun onStart() {
        super.onStart()
        initPlayer()
    }

    /**
     * Hides the bars again because they can reappear after the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        hideSystemBars()
        exo?.playWhenReady = true
    }

    /**
     * Releases the player when the activity is no longer visible; the next onStart builds a new
     * one and restarts the current channel.
     */
    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    /**
     * releasePlayer does nothing beyond clearing callbacks if onStop has already released the
     * player.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
        super.onDestroy()
    }

    /**
     * Lays content edge to edge and hides the status and navigation bars; a swipe brings them back
     * only briefly.
     */
    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Buffer settings: at least 15 s and at most 60 s buffered, 2.5 s needed to start playback and
     * 5 s to resume after a rebuffer.
     */
    private fun initPlayer() {
        if (exo != null) return
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 60_000, 2_500, 5_000)
            .build()
        // Decoder fallback lets playback try another decoder when the first fails to initialize,
        // and extension renderers are preferred over the platform ones.
        val renderers = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        val player = ExoPlayer.Builder(this, renderers)
            .setLoadControl(loadControl)
            .build()
        player.playWhenReady = true
        // READY clears messages and the retry count, BUFFERING shows a status line, and ENDED on a
        // live channel is treated as a dropped connection.
        player.addListener(object : Player.Listener {
            override fun onPlayerError(e: PlaybackException) = handleError(e)
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        error.value = null
                        status.value = null
                        retries = 0
                    }
                    Player.STATE_BUFFERING -> status.value = "Lädt …"
                    Player.STATE_ENDED ->
                        if (current.value?.type == ContentType.LIVE) reconnect("Stream beendet")
                        else status.value = null
                }
            }
        })
        exo = player
        // Links an existing view, for example when the player is rebuilt after onStop, then starts
        // the saved channel.
        playerView?.player = player
        play(index)
    }

    /**
     * Clears pending retries first so none fires after exo becomes null, then detaches the view
     * before releasing.
     */
    private fun releasePlayer() {
        handler.removeCallbacksAndMessages(null)
        playerView?.player = null
        exo?.release()
        exo = null
    }

    /**
     * Errors are handled in this order: falling behind the live window, an unknown container,
     * network errors with retries, and finally an error message.
     */
    private fun handleError(e: PlaybackException) {
        val p = exo ?: return
        // Seeking to the default position jumps back to the live edge; prepare restarts loading
        // without touching the retry count.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            p.seekToDefaultPosition()
            p.prepare()
            return
        }
        val ch = current.value ?: return
        // Taken only once per channel: play() clears forcedHls unless forceHls is passed, and
        // reconnect passes it through.
        if (!forcedHls && guessMime(ch.url) == null) {
            // unknown container — retry assuming HLS before giving up
            forcedHls = true
            play(index, forceHls = true)
            return
        }
        // Media3 uses the 2xxx error codes for I/O and network failures; only those are retried,
        // and at most 5 times in a row.
        val httpErr = e.errorCode in 2000 until 3000
        if (httpErr && retries < 5) {
            reconnect("Verbindung unterbrochen")
            return
        }
        status.value = null
        error.value = "Wiedergabe nicht möglich\n${e.errorCodeName}"
    }

    /**
     * Backoff doubles up to a cap: for retries 0, 1, 2 and 3 or more the delay is 1000, 2000, 4000
     * and 8000 ms; the count is incremented first, so the first attempt shows (1/5).
     */
    private fun reconnect(reason: String) {
        val delay = 1_000L shl minOf(retries++, 3)
        status.value = "$reason – neuer Versuch ($retries/5) …"
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ play(index, forcedHls, keepRetries = true) }, delay)
    }

    /**
     * The query string is stripped before matching, so ".../live.M3U8?token=x" gives HLS; ".m3u8"
     * anywhere in the path also matches, while ".mpd" must end the path.
     */
    private fun guessMime(url: String): String? {
        val path = url.lowercase().substringBefore('?')
        return when {
            path.endsWith(".m3u8") || ".m3u8" in path -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            else -> null
        }
    }

    /**
     * Central entry point for starting a channel; zap, the retry button, initPlayer and scheduled
     * reconnects all go through it.
     */
    private fun play(i: Int = index, forceHls: Boolean = false, keepRetries: Boolean = false) {
        val list = PlayerQueue.channels
        val p = exo ?: return
        if (list.isEmpty()) return
        handler.removeCallbacksAndMessages(null)
        // Wraps in both directions: with 5 channels, i = -1 gives ((-1 % 5) + 5) % 5 = 4, and i =
        // 5 gives 0.
        index = ((i % list.size) + list.size) % list.size
        PlayerQueue.index = index
        // A plain call resets the HLS fallback and retry state for the channel; reconnects keep
        // them via forceHls and keepRetries.
        if (!forceHls) forcedHls = false
        if (!keepRetries) retries = 0
        val ch = list[index]
        // Compares keys rather than objects so a retry of the same channel is not treated as a
        // channel change.
        val changedChannel = current.value?.key != ch.key
        current.value = ch
        error.value = null

        // A fresh factory per call carries the channel's own user agent, or the user agent from
        // preferences if it is blank, and a Referer header only when one is set.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(ch.userAgent.ifBlank { Repo.prefs.userAgent })
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
        if (ch.referrer.isNotBlank()) {
            httpFactory.setDefaultRequestProperties(mapOf("Referer" to ch.referrer))
        }

        // Without a known MIME type the media source factory infers the format from the URI
        // itself.
        val mime = if (forceHls) MimeTypes.APPLICATION_M3U8 else guessMime(ch.url)
        val mediaBuilder = MediaItem.Builder().setUri(ch.url)
        mime?.let { mediaBuilder.setMimeType(it) }
        // A target offset of TIME_UNSET leaves the live offset to the defaults of the stream and
        // the player.
        if (ch.type == ContentType.LIVE) {
            mediaBuilder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(C.TIME_UNSET).build()
            )
        }

        // Creating the source can throw before the player reports anything, so the message is
        // shown in the overlay here.
        try {
            val source = DefaultMediaSourceFactory(DefaultDataSource.Factory(this, httpFactory))
                .createMediaSource(mediaBuilder.build())
            p.setMediaSource(source)
            p.prepare()
            p.playWhenReady = true
        } catch (e: Exception) {
            error.value = "Stream konnte nicht geöffnet werden\n${e.message ?: ""}"
        }
        // Recents and the controller are updated only on a real channel change, not on retries of
        // the same channel.
        if (changedChannel && !keepRetries) {
            Repo.prefs.addRecent(ch)
            playerView?.showController()
        }
    }

    /**
     * Does nothing with one channel; play() wraps the index at both ends of the list.
     */
    private fun zap(delta: Int) { if (PlayerQueue.channels.size > 1) play(index + delta) }

    /**
     * Handles only key-down events; anything not consumed falls through to the default handling,
     * which the PlayerView controller also uses.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // False when playerView is null, so D-pad keys are not intercepted before the view
            // exists.
            val overlayHidden = playerView?.isControllerFullyVisible == false
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (overlayHidden) {
                    playerView?.showController()
                    return true
                }
                // Up and down switch channels only for live content while the controller is
                // hidden; otherwise they move focus within the controls.
                KeyEvent.KEYCODE_DPAD_UP -> if (overlayHidden && current.value?.type == ContentType.LIVE) {
                    zap(-1); return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> if (overlayHidden && current.value?.type == ContentType.LIVE) {
                    zap(1); return true
                }
                // Channel and page keys always switch channels and are consumed even when zap does
                // nothing.
                KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { zap(-1); return true }
                KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(1); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Reads the state fields, so it recomposes whenever the player callbacks or buttons change
     * them.
     */
    @Composable
    fun PlayerUi() {
        val ch by current
        val err by error
        val stat by status
        // Keyed on Prefs.revision so the star updates after toggleFavorite without needing a
        // channel change.
        val isFav = remember(Prefs.revision.intValue, ch) {
            ch != null && Repo.prefs.favorites().any { it.key == ch!!.key }
        }

        // The overlay row, status pill and error card are layered over the full-screen PlayerView.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory runs once per composition of the view; update reapplies the resize mode
            // whenever resize changes.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = true
                        controllerShowTimeoutMs = 4_000
                        setShowNextButton(false)
                        setShowPreviousButton(false)
                        setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                        keepScreenOn = true
                        // Mirrors the controller's visibility into overlayVisible so the Compose
                        // header appears and hides together with the native controls.
                        setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { v ->
                            overlayVisible.value = v == View.VISIBLE
                        })
                        player = exo
                        playerView = this
                    }
                },
                update = { it.resizeMode = resizeModes[resize.intValue] },
                modifier = Modifier.fillMaxSize()
            )

            // The header also stays visible while an error is shown, so the back and channel
            // buttons remain reachable.
            if (ch != null && (overlayVisible.value || err != null)) {
                // The EPG lookup uses the time of this composition; the texts are not refreshed
                // until something recomposes the overlay.
                val now = System.currentTimeMillis()
                val epg = Repo.cachedEpg(ch!!.playlistId)
                val on = epg?.now(ch!!, now)
                val up = epg?.next(ch!!, now)
                Row(
                    Modifier.fillMaxWidth().align(Alignment.TopCenter)
                        .background(Brush.verticalGradient(listOf(Color(0xE6000000), Color.Transparent)))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    IconButton(onClick = { finish() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = Color.White)
                    }
                    ChannelLogo(ch!!.logo, ch!!.name, 44.dp)
                    Column(
                        Modifier.weight(1f).padding(horizontal = 12.dp),
                        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            ch!!.name,
                            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        on?.let {
                            Text(
                                "Jetzt ${hm(it.start)}–${hm(it.stop)}  ${it.title}",
                                color = Color(0xFFDDDDDD), fontSize = 13.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                        up?.let {
                            Text(
                                "Danach ${hm(it.start)}  ${it.title}",
                                color = Gray400, fontSize = 12.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // Favorite toggle
                    IconButton(onClick = { Repo.prefs.toggleFavorite(ch!!) }) {
                        Icon(
                            Icons.Filled.Star, "Favorit",
                            tint = if (isFav) MsRed else Color.White
                        )
                    }
                    // Channel buttons appear only when there is more than one channel, matching
                    // the zap guard.
                    if (PlayerQueue.channels.size > 1) {
                        IconButton(onClick = { zap(-1) }) {
                            Icon(Icons.Filled.KeyboardArrowUp, "Zurück", tint = Color.White)
                        }
                        IconButton(onClick = { zap(1) }) {
                            Icon(Icons.Filled.KeyboardArrowDown, "Vor", tint = Color.White)
                        }
                    }
                    // Cycles 0, 1, 2, 0 and saves the choice, so the next player session starts in
                    // the same mode.
                    TextButton(onClick = {
                        resize.intValue = (resize.intValue + 1) % 3
                        Repo.prefs.resizeMode = resize.intValue
                    }) { Text(resizeLabels[resize.intValue], color = Color.White) }
                }
            }

            // The status line is suppressed while an error is shown, since both can be set during
            // a failed retry.
            stat?.takeIf { err == null }?.let {
                Text(
                    it, color = Color.White, fontSize = 13.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp)
                        .background(Color(0x99000000), RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                )
            }

            // The error card covers both player errors and failures raised while building the
            // source in play().
            err?.let {
                Column(
                    Modifier.align(Alignment.Center)
                        .background(Color(0xE61C1C1E), RoundedCornerShape(18.dp))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
                ) {
                    Text(it, color = Color.White, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // A plain play() call resets the retry count and HLS fallback, so the
                        // error handling starts over from the first step.
                        Button(onClick = { play(index) }) { Text("Erneut versuchen") }
                        if (PlayerQueue.channels.size > 1) {
                            OutlinedButton(onClick = { zap(1) }) { Text("Nächster Kanal") }
                        }
                    }
                }
            }
        }
    }
}
