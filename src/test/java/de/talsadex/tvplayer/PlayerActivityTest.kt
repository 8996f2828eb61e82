/*
 * Drives PlayerActivity under Robolectric against a local FileServer that serves one HLS playlist
 * body for each stream path, plus a generated XMLTV guide. Each test fills the global PlayerQueue
 * through start() and then reads the Compose texts through Screen while Robolectric's clock is
 * advanced. setUp opens the licence state and resets the resize mode before every test. tearDown
 * destroys the activity before it closes the server.
 */
package de.talsadex.tvplayer

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import de.talsadex.tvplayer.data.Channel
import de.talsadex.tvplayer.data.PlayerQueue
import de.talsadex.tvplayer.data.Playlist
import de.talsadex.tvplayer.data.Repo
import de.talsadex.tvplayer.license.LicenseManager
import de.talsadex.tvplayer.license.LicenseState
import de.talsadex.tvplayer.license.LicenseStatus
import de.talsadex.tvplayer.testing.FileServer
import de.talsadex.tvplayer.testing.Screen
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PlayerActivityTest {
    /**
     * A minimal HLS media playlist with one 4-second segment; every served stream path returns
     * this same body.
     */
    private val seg = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nhttp://127.0.0.1:9/s.ts\n".toByteArray()
    private val fmt = SimpleDateFormat("yyyyMMddHHmmss +0000").apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Builds one XMLTV programme on channel "a" that lasts two hours, starting [from] hours after
     * now. prog(-1, …) runs from one hour ago to one hour ahead, so it is current; prog(1, …)
     * starts in one hour, so it is the next one.
     */
    private fun prog(from: Int, title: String) = System.currentTimeMillis().let { now ->
        "<programme channel=\"a\" start=\"${fmt.format(Date(now + from * 3_600_000L))}\" " +
            "stop=\"${fmt.format(Date(now + (from + 2) * 3_600_000L))}\"><title>$title</title></programme>"
    }
    private val epg = "<tv><channel id=\"a\"><display-name>Kanal A</display-name></channel>${prog(-1, "Abendschau")}${prog(1, "Spätfilm")}</tv>"
    private val srv = FileServer(mapOf("/a.m3u8" to seg, "/b.m3u8" to seg, "/c.m3u8" to seg, "/stream" to seg, "/epg.xml" to epg.toByteArray()))
    private var ctl: ActivityController<PlayerActivity>? = null

    private fun start(vararg urls: String): Screen {
        // The names come from a char offset, so indices 0, 1 and 2 give Kanal A, B and C.
        PlayerQueue.channels = urls.mapIndexed { i, u -> Channel("p", "Kanal ${'A' + i}", u) }
        PlayerQueue.index = 0
        return Screen(Robolectric.buildActivity(PlayerActivity::class.java).setup().also { ctl = it }.get())
    }

    /** Runs Robolectric's clock in big steps (the player's thread runs on it) until [text] shows; returns all texts seen. */
    private fun Screen.runUntil(text: String): Set<String> {
        val seen = HashSet<String>()
        val end = System.currentTimeMillis() + 60_000
        // Texts are collected across all steps, because a short-lived message such as a retry
        // count may already be gone by the next check.
        while (seen.none { text in it }) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; saw: $seen" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(5)
            seen += texts()
        }
        return seen
    }

    @Before fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Repo.init(app)
        LicenseManager.init(app)
        // A trial ending a year from now keeps the player open, and resize mode 0 lets the test
        // expect exactly 1 after one Anpassen click.
        LicenseManager.state.value = LicenseState(LicenseStatus.TRIAL, trialEnd = System.currentTimeMillis() + 365 * 86_400_000L)
        Repo.prefs.resizeMode = 0
    }

    @After fun tearDown() {
        ctl?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        srv.close()
    }

    @Test fun playsFirstZapsWrapsStarsAndResizes() {
        val urls = arrayOf(srv.url("/a.m3u8"), srv.url("/b.m3u8"), srv.url("/c.m3u8"))
        // Loads the guide for playlist "p" before the player starts; the channels are named Kanal
        // A so they match the guide's display-name.
        runBlocking { Repo.loadEpg(Playlist("p", "P", "", epgUrl = srv.url("/epg.xml")), urls.map { Channel("p", "Kanal A", it) }) }
        val s = start(*urls).waitFor("Kanal A").waitFor("Abendschau").waitFor("Danach")
        assertTrue(s.texts().any { it.startsWith("Danach") && it.endsWith("Spätfilm") })
        assertEquals("Kanal A", Repo.prefs.recent().first().name)
        s.clickDesc("Favorit")
        assertTrue(Repo.prefs.favorites().any { it.name == "Kanal A" })
        s.click("Anpassen").waitFor("Füllen")
        assertEquals(1, Repo.prefs.resizeMode)
        // From index 0 of three channels the key lands on index 2, so channel-up is expected to
        // wrap to the last entry.
        ctl!!.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        s.waitFor("Kanal C")
        assertEquals(2, PlayerQueue.index)
        assertEquals("Kanal C", Repo.prefs.recent().first().name)
    }

    @Test fun unreachableStreamEndsInErrorPanelAfterFiveRetries() {
        val seen = start("http://127.0.0.1:9/live.m3u8").runUntil("Wiedergabe nicht möglich")
        // The retry counter must have reached (5/5) at some step before the error panel showed.
        assertTrue(seen.toString(), seen.any { "(5/5)" in it })
    }

    @Test fun unknownContainerIsRetriedAsHls() {
        // /stream has no file extension; the test expects a connection message and never the error
        // panel.
        val seen = start(srv.url("/stream")).runUntil("Verbindung unterbrochen")
        assertTrue(seen.toString(), seen.none { "Wiedergabe nicht möglich" in it })
    }
}
