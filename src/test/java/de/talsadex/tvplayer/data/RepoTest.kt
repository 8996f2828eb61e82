/*
 * Exercises Repo against a local FileServer: fetching a playlist through a redirect, the M3U
 * parsing rules, XMLTV parsing with zone offsets and name fallback, and syncing server-managed
 * playlists into prefs. Bodies are put into the shared files map while the server runs.
 */
package de.talsadex.tvplayer.data

import androidx.test.core.app.ApplicationProvider
import de.talsadex.tvplayer.license.RemotePlaylist
import de.talsadex.tvplayer.testing.FileServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepoTest {
    /**
     * Shared with the server by reference, so put() can add bodies after the server has started.
     */
    private val files = HashMap<String, ByteArray>()
    private val srv = FileServer(files)
    private val t = 1704103200000L // 2024-01-01 10:00 UTC
    private val h = 3600_000L

    @Before fun init() = Repo.init(ApplicationProvider.getApplicationContext())
    @After fun stop() = srv.close()

    private fun put(path: String, body: String) = srv.url(path).also { files[path] = body.toByteArray() }
    /**
     * Closing the GZIP stream through use writes its trailer before the bytes are taken.
     */
    private fun gz(s: String) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(s.toByteArray()) } }.toByteArray()
    /**
     * Each argument is "start|stop|channel|title"; the guide always declares ard.de as Das Erste
     * and k2 as Kanal Zwei.
     */
    private fun xml(vararg p: String) = """<?xml version="1.0"?><tv><channel id="ard.de"><display-name>Das Erste</display-name></channel>
        <channel id="k2"><display-name>Kanal Zwei</display-name></channel>""" +
        p.joinToString("") { val (s, e, c, ti) = it.split('|'); """<programme start="$s" stop="$e" channel="$c"><title>$ti</title></programme>""" } + "</tv>"

    @Test fun playlistAndEpgThroughRepo() = runBlocking {
        files["/epg.gz"] = gz(xml("20240101100000 +0000|20240101110000 +0000|ard.de|Tagesschau", "20240101110000 +0000|20240101120000 +0000|ard.de|Film"))
        put("/p", "redirect:/p.m3u")
        // /p answers 302 to this list, whose url-tvg attribute becomes the playlist's epgUrl.
        put("/p.m3u", "#EXTM3U url-tvg=\"${srv.url("/epg.gz")}\"\n#EXTINF:-1 tvg-id=\"ard.de\",Das Erste\nhttp://h/1.ts\n#EXTINF:-1,Zwei\nhttp://h/2.ts\n")
        val pl = Repo.refreshPlaylist(Playlist("j", "J", srv.url("/p")))
        assertEquals(2, pl.channelCount)
        assertEquals(srv.url("/epg.gz"), pl.epgUrl)
        assertEquals(pl, Repo.prefs.playlist("j"))
        val ch = Repo.loadChannels(pl)
        assertEquals(listOf("Das Erste", "Zwei"), ch.map { it.name })
        val epg = Repo.loadEpg(pl, ch)!!
        // t + 1 min falls in Tagesschau (10:00–11:00 UTC), so Film is next. The second channel has
        // no tvg-id, and its name Zwei does not equal Kanal Zwei, so it gets nothing.
        assertEquals("Tagesschau", epg.now(ch[0], t + 60_000)?.title)
        assertEquals("Film", epg.next(ch[0], t + 60_000)?.title)
        assertNull(epg.now(ch[1], t))
    }

    @Test fun m3uRulesAndEmptyPlaylist() = runBlocking {
        // Covers a BOM, CRLF line endings, commas and quotes inside quoted attributes and titles,
        // #EXTVLCOPT user agent and referrer, #EXTGRP as the group, and an empty title whose name
        // falls back to the URL.
        val m3u = "\uFEFF#EXTM3U x-tvg-url=\"http://e/x.xml\"\r\n" +
            "#EXTINF:-1 tvg-id=\"a\" tvg-logo=\"http://l/a,b.png\" group-title=\"Kino, Neu\",Film \"Teil 2\"\r\n" +
            "#EXTVLCOPT:http-user-agent=UA/1\r\n#EXTVLCOPT:http-referrer=http://r/\r\nhttp://h/movie/1.mp4\r\n" +
            "#EXTINF:-1,Hallo, Welt (2024)\r\n#EXTGRP:Serien A\r\nhttp://h/series/2.mkv\r\n" +
            "#EXTINF:-1 tvg-name=\"\" group-title=\"\",\r\nhttp://h/live/3.ts\r\n"
        val pl = Repo.refreshPlaylist(Playlist("m", "M", put("/m", m3u)))
        assertEquals("http://e/x.xml", pl.epgUrl)
        val (a, b, c) = Repo.loadChannels(pl)
        // The expected types MOVIE and SERIES go with the /movie/ and /series/ paths.
        assertEquals(Channel("m", "Film \"Teil 2\"", "http://h/movie/1.mp4", "http://l/a,b.png", "Kino, Neu", "a", "", ContentType.MOVIE, "UA/1", "http://r/"), a)
        assertEquals(Channel("m", "Hallo, Welt (2024)", "http://h/series/2.mkv", group = "Serien A", type = ContentType.SERIES), b)
        assertEquals(Channel("m", "http://h/live/3.ts", "http://h/live/3.ts"), c)
        // An entry without a URL leaves the list empty. This must fail and keep the earlier count
        // of 3 and the cached channels.
        val e = assertThrows(IOException::class.java) { runBlocking { Repo.refreshPlaylist(pl.copy(url = put("/e", "#EXTM3U\r\n#EXTINF:-1,Ohne URL\r\n"))) } }
        assertEquals("Keine Einträge in der Playlist gefunden", e.message)
        assertEquals(3, Repo.prefs.playlist("m")!!.channelCount)
        assertEquals(3, Repo.loadChannels(pl).size)
    }

    @Test fun epgTimesNameFallbackAndEdges() = runBlocking {
        // 12:00 +0200 and 09:00 -0100 are both 10:00 UTC (t), and a time without a zone is read as
        // UTC, so B starts at t + h. ARD.DE must still match ard.de.
        val url = put("/x", xml("20240101120000 +0200|20240101130000 +0200|ARD.DE|A", "20240101110000|20240101120000 +0000|ard.de|B",
            "20240101090000 -0100|20240101110000 +0000|k2|K", "20240101100000|20240101110000|other|O"))
        val a = Channel("e", "Das Erste HD", "u1", tvgId = "ard.de")
        // b's tvg-id matches nothing, so b falls back to its name and c to its tvg-name; both
        // match Kanal Zwei regardless of case.
        val b = Channel("e", "KANAL ZWEI", "u2", tvgId = "nope")
        val c = Channel("e", "Foo", "u3", tvgName = "kanal zwei")
        val epg = Repo.loadEpg(Playlist("e", "E", "", epgUrl = url), listOf(a, b, c))!!
        assertEquals(listOf(Program(t, t + h, "A", ""), Program(t + h, t + 2 * h, "B", "")), epg.programs(a))
        assertEquals(listOf("K"), epg.programs(b).map { it.title })
        assertEquals(epg.programs(b), epg.programs(c))
        // Programmes for a channel id that no <channel> element declares are expected to be
        // dropped.
        assertEquals(emptyList<Program>(), epg.programs(Channel("e", "O", "u4", tvgId = "other")))
        assertEquals("A", epg.now(a, t)?.title)
        // Intervals are half-open: t + h − 1 is still A and t + h is already B. At t + 2h nothing
        // runs and nothing follows.
        assertEquals("A", epg.now(a, t + h - 1)?.title)
        assertEquals("B", epg.now(a, t + h)?.title)
        assertEquals("B", epg.next(a, t + 1)?.title)
        assertNull(epg.next(a, t + h))
        assertNull(epg.now(a, t + 2 * h))
    }

    @Test fun syncManagedAddsChangesRemoves() = runBlocking {
        val ua = put("/a", "#EXTINF:-1,A\nhttp://h/a.ts\n")
        val ub = put("/b", "#EXTINF:-1,B\nhttp://h/b.ts\n")
        Repo.prefs.upsertPlaylist(Playlist("own", "Eigene", "http://x"))
        // Remote playlist 7 is stored as srv_7 with zero counts, and the user's own playlist must
        // survive every sync.
        Repo.syncManaged(listOf(RemotePlaylist(7, "Srv", ua, "http://e1", true, "s", "h")))
        assertEquals(Playlist("srv_7", "Srv", ua, "http://e1", true, 0, 0, true, "s", "h"), Repo.prefs.playlist("srv_7"))
        val p = Repo.refreshPlaylist(Repo.prefs.playlist("srv_7")!!)
        Repo.syncManaged(listOf(RemotePlaylist(7, "Neu", ua, "", false, "s", "h")))
        // Changing only the name and protection keeps the counts and cached channels of the
        // refreshed list p.
        assertEquals(p.copy(name = "Neu", isProtected = false), Repo.prefs.playlist("srv_7"))
        assertNotNull(Repo.cachedChannels("srv_7"))
        Repo.syncManaged(listOf(RemotePlaylist(7, "Neu", ub, "", false, "s", "h")))
        val q = Repo.prefs.playlist("srv_7")!!
        // A new URL resets the counts to 0 and drops the cache, so the next load fetches /b.
        assertEquals(Playlist("srv_7", "Neu", ub, "", false, 0, 0, true, "s", "h"), q)
        assertNull(Repo.cachedChannels("srv_7"))
        assertEquals("B", Repo.loadChannels(q).single().name)
        Repo.syncManaged(emptyList())
        assertNull(Repo.prefs.playlist("srv_7"))
        assertNotNull(Repo.prefs.playlist("own"))
    }
}
