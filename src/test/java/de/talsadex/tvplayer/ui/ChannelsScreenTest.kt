/*
 * Tests the playlist card and channel list of AppRoot, hosted in a plain ComponentActivity so
 * MainActivity's licence gate is not involved. open() saves a playlist served by FileServer and
 * opens its card; shows() then checks which of the four live channels are visible. Repo is a
 * singleton, so setUp deletes all playlists and clears the session's unlocked groups before each
 * test.
 */
package de.talsadex.tvplayer.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import de.talsadex.tvplayer.AppRoot
import de.talsadex.tvplayer.PlayerActivity
import de.talsadex.tvplayer.data.PlayerQueue
import de.talsadex.tvplayer.data.Playlist
import de.talsadex.tvplayer.data.Repo
import de.talsadex.tvplayer.license.LicenseManager
import de.talsadex.tvplayer.testing.FileServer
import de.talsadex.tvplayer.testing.Screen
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ChannelsScreenTest {
    private val files = HashMap<String, ByteArray>()
    private val srv = FileServer(files)
    private lateinit var a: ComponentActivity
    private var ctl: ActivityController<ComponentActivity>? = null

    /**
     * One #EXTINF entry with tvg-id and group-title, followed by its URL on the local server.
     */
    private fun entry(name: String, group: String, path: String, id: String = "") =
        "#EXTINF:-1 tvg-id=\"$id\" group-title=\"$group\",$name\n${srv.url(path)}\n"

    /**
     * Four live channels: News holds Eins and Zwei, Sport holds Drei and Kids holds Vier. Only
     * Eins and Zwei have a tvg-id.
     */
    private val tv = entry("Eins", "News", "/1.m3u8", "eins") + entry("Zwei", "News", "/2.m3u8", "zwei") +
        entry("Drei", "Sport", "/3.m3u8") + entry("Vier", "Kids", "/4.m3u8")

    /** Saves playlist [id] (served from [m3u], none = 404), opens its card in AppRoot. */
    private fun open(id: String, m3u: String?): Screen {
        // With no body the path stays unset, so the server answers 404.
        m3u?.let { files["/$id.m3u"] = it.toByteArray() }
        Repo.prefs.upsertPlaylist(Playlist(id, "Liste $id", srv.url("/$id.m3u")))
        a = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { ctl = it }.get()
        a.setContent { MsTheme { AppRoot {} } }
        return Screen(a).waitFor("Liste $id").click("Liste $id")
    }

    /** Waits until exactly [names] of the four live channels show. */
    private fun Screen.shows(vararg names: String): Screen {
        // Compares in the fixed order Eins, Zwei, Drei, Vier, so names must be passed in that
        // order, and no names means none may show. It polls up to 100 times, then asserts so the
        // failure message is readable.
        var got = listOf<String>()
        repeat(100) {
            got = texts().let { t -> listOf("Eins", "Zwei", "Drei", "Vier").filter { it in t } }
            if (got == names.toList()) return this
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertEquals(names.toList(), got)
        return this
    }

    @Before fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Repo.init(app)
        LicenseManager.init(app)
        Repo.prefs.playlists().forEach { Repo.prefs.deletePlaylist(it.id) }
        Repo.unlockedGroups.clear()
    }

    @After fun tearDown() {
        srv.close()
        ctl?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test fun opensPlaylistWithEpgFiltersSearchesAndPlays() {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss +0000").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        fun t(ms: Long) = fmt.format(Date(now + ms))
        // The programme runs from one hour ago to one hour ahead, so Eins must show it as current.
        files["/epg.xml"] = ("<tv><channel id=\"eins\"><display-name>Eins</display-name></channel>" +
            "<programme channel=\"eins\" start=\"${t(-3_600_000)}\" stop=\"${t(3_600_000)}\"><title>Abendschau</title></programme></tv>")
            .toByteArray()
        val s = open("main", "#EXTM3U url-tvg=\"${srv.url("/epg.xml")}\"\n$tv").waitFor("Eins").waitFor("Abendschau")
        s.shows("Eins", "Zwei", "Drei", "Vier")
        s.click("Sport").shows("Drei")
        // Only Drei and Vier contain an r, so searching "r" leaves those two.
        s.click("Alle").clickDesc("Suchen").setText("Suchen …", "r").shows("Drei", "Vier")
        s.click("Vier")
        // Playing from a filtered list queues just the visible channels, with Vier at index 1.
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(listOf("Drei", "Vier"), PlayerQueue.channels.map { it.name })
        assertEquals(1, PlayerQueue.index)
    }

    @Test fun lockedGroupsAskForPinAndLongPressTogglesLock() {
        // Lock keys are "playlistId|group", and a locked group is hidden from the full list.
        Repo.prefs.setGroupLocked("locks|Sport", true)
        val s = open("locks", tv).waitFor("Eins")
        s.shows("Eins", "Zwei", "Vier")
        // The test expects 1234 to be refused and 0000 accepted. The unlock lives in
        // Repo.unlockedGroups, not in prefs.
        s.click("Sport").waitFor("PIN eingeben").setText("", "1234").click("OK").waitFor("Falsche PIN")
        s.shows("Eins", "Zwei", "Vier")
        s.setText("", "0000").click("OK").shows("Drei")
        assertTrue("locks|Sport" in Repo.unlockedGroups)

        // A long press on a group asks for the PIN and toggles its lock in prefs. With News locked
        // and Sport unlocked for the session, Alle shows only Drei and Vier.
        s.longClick("News").waitFor("PIN eingeben").setText("", "0000").click("OK")
        assertTrue("locks|News" in Repo.prefs.lockedGroups())
        s.click("Alle").shows("Drei", "Vier")
        s.longClick("News").waitFor("PIN eingeben").setText("", "0000").click("OK")
        assertFalse("locks|News" in Repo.prefs.lockedGroups())
        s.shows("Eins", "Zwei", "Drei", "Vier")
    }

    @Test fun favouritesGroupShowsOnlyFavourites() {
        val s = open("favs", tv).waitFor("Eins")
        // The first Favorit button is on Eins, and a long press on Drei also marks it as a
        // favourite.
        s.clickDesc("Favorit").longClick("Drei")
        assertEquals(setOf("Eins", "Drei"), Repo.prefs.favorites().map { it.name }.toSet())
        s.click("★ Favoriten").shows("Eins", "Drei")
    }

    @Test fun typeChooserSplitsMovies() {
        // A /movie/ entry brings up a type chooser with Filme. The film stays out of the live list
        // and shows under Kino, where no live channel appears.
        val s = open("types", tv + entry("Film", "Kino", "/movie/1.mp4")).waitFor("Filme")
        assertFalse("Film" in s.texts())
        s.click("Filme").waitFor("Kino")
        assertTrue("Film" in s.texts())
        s.shows()
    }

    @Test fun loadErrorIsShown() {
        open("gone", null).waitFor("Laden fehlgeschlagen: Server antwortet mit HTTP 404")
    }
}
