/*
 * Robolectric tests that drive the whole AppRoot in a landscape 1280×720 dp activity through the
 * Screen helper, which clicks, types and waits for texts, then check both what is shown and what
 * Prefs and Repo stored. setUp runs before each test: it keeps endless animations from blocking
 * the looper, creates the activity, initialises Repo and LicenseManager, and wipes stored
 * preferences, unlock sets and license state. Network cases use a local FileServer serving an M3U
 * playlist, or a LicenseServerStub reached through the detv.license.url system property. Toast
 * checks poll the main looper because the work behind them can finish asynchronously.
 */
package de.talsadex.tvplayer

import android.content.SharedPreferences
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import de.talsadex.tvplayer.data.Channel
import de.talsadex.tvplayer.data.Playlist
import de.talsadex.tvplayer.data.Prefs
import de.talsadex.tvplayer.data.Repo
import de.talsadex.tvplayer.license.LicenseManager
import de.talsadex.tvplayer.license.LicenseState
import de.talsadex.tvplayer.license.LicenseStatus
import de.talsadex.tvplayer.testing.FileServer
import de.talsadex.tvplayer.testing.Screen
import de.talsadex.tvplayer.ui.MsTheme
import java.io.File
import java.time.Duration
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.license.LicenseServerStub

/**
 * The opt-ins are needed for the WindowRecomposerPolicy and InfiniteAnimationPolicy calls in
 * setUp.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class AppRootTest {
    private lateinit var a: ComponentActivity
    private lateinit var ctl: ActivityController<ComponentActivity>
    /**
     * Two #EXTINF entries, so loading it gives the "2 Einträge" the tests wait for; only the first
     * carries group-title News.
     */
    private val m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Eins\nhttp://127.0.0.1/1\n#EXTINF:-1,Zwei\nhttp://127.0.0.1/2\n".toByteArray()

    @Before fun setUp() {
        // Endless animations (spinners, a popup's position polling) would keep Robolectric's looper busy forever.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            // awaitCancellation suspends until the recomposer is cancelled, so an infinite
            // animation never runs a frame and idling the looper can finish.
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        }) }
        // setup() drives the activity through create, start and resume; Repo and LicenseManager
        // are initialised with it before Repo.prefs is read below.
        ctl = Robolectric.buildActivity(ComponentActivity::class.java).setup(); a = ctl.get()
        Repo.init(a); LicenseManager.init(a)
        (Prefs::class.java.getDeclaredField("sp").apply { isAccessible = true }.get(Repo.prefs) as SharedPreferences).edit().clear().commit()
        // These sets and the license state live outside the activity, so without this reset an
        // unlock or license from one test would show in the next.
        Repo.unlockedPlaylists.clear(); Repo.unlockedGroups.clear()
        LicenseManager.state.value = LicenseState()
    }

    @After fun tearDown() {
        ctl.pause().stop().destroy()
        // Runs work still posted after destroy, so it cannot spill into the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * A getter, not a stored value, so it reads Repo.prefs on each use, after setUp has run
     * Repo.init.
     */
    private val p get() = Repo.prefs

    /**
     * Waits for the text "Playlists" as the sign that the home screen is up; onExit finishes the
     * activity, which the navigation test reads through isFinishing.
     */
    private fun start(): Screen {
        a.setContent { MsTheme { AppRoot(onExit = { a.finish() }) } }
        return Screen(a).waitFor("Playlists")
    }

    /**
     * Polls for up to 20 s of wall time: each round advances the main looper by 50 ms so posted
     * toasts appear, and sleeps 20 ms so work on other threads, such as HTTP calls, can finish. On
     * timeout the last toast text goes into the failure message.
     */
    private fun toastIs(t: String) {
        val end = System.currentTimeMillis() + 20_000
        while (ShadowToast.getTextOfLatestToast() != t) {
            check(System.currentTimeMillis() < end) { "toast \"$t\" not shown; last: ${ShadowToast.getTextOfLatestToast()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
    }

    /**
     * Checks absence at once, without waiting, so it is called after a waitFor that shows the
     * screen has already changed.
     */
    private fun gone(s: Screen, t: String) = s.texts().let { x -> assertTrue("$t in $x", t !in x) }

    @Test fun navigation() {
        val s = start()
        s.click("Einstellungen").waitFor("User-Agent")
        // The first Menü tap hides Favoriten and the second brings it back, so the menu toggles.
        s.clickDesc("Menü"); gone(s, "Favoriten")
        s.clickDesc("Menü").waitFor("Favoriten")
        a.onBackPressedDispatcher.onBackPressed()
        // "Mit Server abgleichen" marks the home screen: Back from settings returns there.
        s.waitFor("Mit Server abgleichen"); gone(s, "User-Agent")
        s.click("Hinzufügen").waitFor("Playlist hinzufügen")
        a.onBackPressedDispatcher.onBackPressed()
        s.waitFor("Mit Server abgleichen"); gone(s, "Playlist hinzufügen")
        // Abbrechen must keep the app running; only confirming with Beenden finishes the activity.
        s.click("Beenden").waitFor("App wirklich schließen?").click("Abbrechen")
        gone(s, "App wirklich schließen?"); assertFalse(a.isFinishing)
        s.click("Beenden").waitFor("App wirklich schließen?").click("Beenden")
        assertTrue(a.isFinishing)
    }

    @Test fun syncRefusedKeepsManagedPlaylists() {
        // The old value is kept so the finally block can put it back for later tests.
        val old = System.getProperty("detv.license.url")
        LicenseServerStub().use { stub ->
            System.setProperty("detv.license.url", stub.url)
            try {
                p.upsertPlaylist(Playlist("srv_1", "Anbieter", "http://127.0.0.1:9/a.m3u", managed = true))
                start().click("Mit Server abgleichen")
                toastIs("Keine Verbindung zum Server")
                // The refused sync must leave the managed playlist srv_1 in place.
                assertEquals(listOf("srv_1"), p.playlists().map { it.id })
            } finally { System.setProperty("detv.license.url", old) }
        }
    }

    @Test fun addPlaylistChecksThenSaves() = FileServer(mapOf("/pl.m3u" to m3u)).use { srv ->
        val s = start().click("Hinzufügen").waitFor("Playlist hinzufügen")
        // Field 0 is the name, 1 the playlist URL and 2 the EPG URL. The steps fix the order of
        // checks: name first, then the playlist URL scheme, then the EPG URL scheme, and only then
        // loading; a 404 saves nothing, and an empty EPG URL passes.
        s.setText(1, "ftp://x").setText(2, "epg.xml").click("SPEICHERN").waitFor("Bitte einen Namen eingeben.")
        s.setText(0, "Wohnen").click("SPEICHERN").waitFor("Die Playlist-URL muss mit http:// oder https:// beginnen.")
        s.setText(1, srv.url("/fehlt.m3u")).click("SPEICHERN").waitFor("Die EPG-URL muss mit http:// oder https:// beginnen.")
        s.setText(2, "").click("SPEICHERN").waitFor("Playlist konnte nicht geladen werden: Server antwortet mit HTTP 404")
        assertTrue(p.playlists().isEmpty())
        s.setText(1, srv.url("/pl.m3u")).click("SPEICHERN").waitFor("2 Einträge").waitFor("Mit Server abgleichen")
        assertEquals("Wohnen", p.playlists().single().name)
    }

    @Test fun refreshAndDelete() = FileServer(mapOf("/pl.m3u" to m3u)).use { srv ->
        p.upsertPlaylist(Playlist("p1", "Sport", srv.url("/pl.m3u")))
        // p2 points at a path the server does not serve, so its refresh fails with HTTP 404.
        p.upsertPlaylist(Playlist("p2", "Alt", srv.url("/weg.m3u")))
        for (id in listOf("p1", "p2")) {
            p.toggleFavorite(Channel(id, "F$id", "u$id")); p.addRecent(Channel(id, "R$id", "u$id"))
            // Locked groups are keyed "<playlist id>|<group>".
            p.setGroupLocked("$id|News", true)
        }
        val s = start()
        s.longClick("Alt").waitFor("Aktualisieren").click("Aktualisieren")
        toastIs("Aktualisierung fehlgeschlagen: Server antwortet mit HTTP 404")
        s.longClick("Sport").waitFor("Aktualisieren").click("Aktualisieren")
        toastIs("Aktualisiert – 2 Einträge"); s.waitFor("2 Einträge")
        // Deleting p1 must also remove its favourite, recent entry and locked group while p2's
        // stay; the failed refresh did not remove p2 either.
        s.longClick("Sport").waitFor("Löschen").click("Löschen").waitFor("Playlist löschen?").click("LÖSCHEN")
        gone(s, "Sport")
        assertEquals(listOf("p2"), p.playlists().map { it.id })
        assertEquals(listOf("p2"), p.favorites().map { it.playlistId })
        assertEquals(listOf("p2"), p.recent().map { it.playlistId })
        assertEquals(setOf("p2|News"), p.lockedGroups())
    }

    @Test fun protectedPlaylistAsksPin() = FileServer(mapOf("/pl.m3u" to m3u)).use { srv ->
        p.upsertPlaylist(Playlist("p1", "Kinder", srv.url("/pl.m3u"), isProtected = true))
        val s = start().click("Kinder").waitFor("PIN eingeben")
        // Prefs were wiped, so 0000, the default PIN, opens the playlist; 1234 is refused and
        // leaves it locked.
        s.setText(0, "1234").click("OK").waitFor("Falsche PIN")
        assertFalse("p1" in Repo.unlockedPlaylists)
        s.setText(0, "0000").click("OK").waitFor("Eins")
        // Opening shows the channel "Eins", leaves the home screen and adds the playlist id to
        // Repo.unlockedPlaylists.
        gone(s, "Mit Server abgleichen"); assertTrue("p1" in Repo.unlockedPlaylists)
    }

    @Test fun managedPlaylistRevealsLink() {
        p.upsertPlaylist(Playlist("srv_1", "Anbieter", "http://127.0.0.1:9/liste.m3u", managed = true))
        val s = start().longClick("Anbieter").waitFor("Link anzeigen")
        // Managed playlists offer no edit entry but can show their URL.
        gone(s, "Bearbeiten / Umbenennen")
        s.click("Link anzeigen").waitFor("Playlist-Link").waitFor("http://127.0.0.1:9/liste.m3u")
    }

    @Test fun favouritesHideLockedAndHistoryClears() {
        p.upsertPlaylist(Playlist("p1", "Kinder", "http://127.0.0.1:9/k", isProtected = true))
        p.upsertPlaylist(Playlist("p2", "Offen", "http://127.0.0.1:9/o"))
        p.setGroupLocked("p2|Erwachsene", true)
        // Eins sits in protected playlist p1 and Zwei in locked group p2|Erwachsene, so both are
        // hidden and counted as 2; only Drei shows.
        listOf(Channel("p1", "Eins", "u1"), Channel("p2", "Zwei", "u2", group = "Erwachsene"), Channel("p2", "Drei", "u3"))
            .forEach { p.toggleFavorite(it); p.addRecent(it) }
        val s = start().click("Favoriten").waitFor("2 Einträge aus geschützten Playlists/Kategorien ausgeblendet")
        s.waitFor("Drei"); gone(s, "Eins"); gone(s, "Zwei")
        s.click("Zuletzt").waitFor("Zuletzt gesehen").clickDesc("Löschen")
            .waitFor("Hier erscheinen zuletzt abgespielte Sender und Filme.")
        // Clearing history empties the recent list only; all three favourites stay stored.
        assertTrue(p.recent().isEmpty()); assertEquals(3, p.favorites().size)
    }

    @Test fun parentalControl() {
        p.upsertPlaylist(Playlist("p1", "Kinder", "http://127.0.0.1:9/k"))
        p.setGroupLocked("p1|News", true)
        val s = start().click("Kindersicherung").waitFor("PIN ändern")
        // Reads the latest toast right after the click, with no waiting, so each message must
        // appear in the same step as the tap.
        fun change(old: String, new: String, rep: String, msg: String) {
            s.setText(0, old).setText(1, new).setText(2, rep).click("PIN speichern")
            assertEquals(msg, ShadowToast.getTextOfLatestToast())
        }
        // Three refused changes: wrong current PIN, fewer than 4 digits and a mismatching repeat;
        // the PIN stays 0000 until every check passes.
        change("1111", "4321", "4321", "Aktuelle PIN ist falsch")
        change("0000", "123", "123", "Die neue PIN braucht mindestens 4 Ziffern")
        change("0000", "4321", "4322", "Die PINs stimmen nicht überein")
        assertEquals("0000", p.pin)
        change("0000", "4321", "4321", "PIN gespeichert")
        assertEquals("4321", p.pin)
        // Unlocking the locked group asks for the new PIN and removes the lock from Prefs.
        s.waitFor("News").click("Entsperren").waitFor("PIN eingeben").setText(0, "4321").click("OK")
        s.waitFor("Keine Kategorien gesperrt."); assertTrue(p.lockedGroups().isEmpty())
        // Filled by hand so the reset button has something to clear.
        Repo.unlockedPlaylists += "p1"; Repo.unlockedGroups += "p1|News"
        s.click("Alle Entsperrungen zurücksetzen")
        assertTrue(Repo.unlockedPlaylists.isEmpty() && Repo.unlockedGroups.isEmpty())
    }

    @Test fun settingsAreStored() {
        // get(null) reads a static field: the directory where Repo keeps its cache files.
        val dir = Repo::class.java.getDeclaredField("dir").apply { isAccessible = true }.get(null) as File
        val files = listOf("epg_a.xml", "epg_a.xml.part", "pl_a.m3u").map { File(dir, it).apply { writeText("x") } }
        p.addRecent(Channel("p1", "Eins", "u1"))
        val s = start().click("Einstellungen").waitFor("User-Agent")
        // Surrounding spaces are trimmed before saving.
        s.setText(0, "  Box/2.0 ").click("Speichern"); assertEquals("Box/2.0", p.userAgent)
        s.click("Standard").click("Speichern"); assertEquals(Prefs.DEFAULT_UA, p.userAgent)
        // A blank entry falls back to the default user agent instead of being stored.
        s.setText(0, "Box").click("Speichern").setText(0, "   ").click("Speichern")
        assertEquals(Prefs.DEFAULT_UA, p.userAgent)
        s.click("Füllen").click("24 Std.")
        assertEquals(1, p.resizeMode); assertEquals(24, p.epgRefreshHours)
        // Clearing the EPG cache deletes epg_a.xml and its .part file but keeps the playlist file
        // pl_a.m3u.
        s.click("EPG-Cache leeren"); assertEquals(listOf(false, false, true), files.map { it.exists() })
        s.click("Verlauf löschen"); assertTrue(p.recent().isEmpty())
    }

    @Test fun infoShowsLicence() {
        // trialEnd lies 60 hours (60 × 3,600,000 ms), that is 2.5 days, ahead, and the check below
        // expects trialDaysLeft to report 3.
        LicenseManager.state.value = LicenseState(status = LicenseStatus.TRIAL, licenseCode = "ABC-123", slots = 3, used = 1,
            trialEnd = System.currentTimeMillis() + 60 * 3_600_000L)
        val s = start().click("Info").waitFor("Lizenzcode: ABC-123")
        listOf("Status: Testphase", "Geräte: 1/3", "Testphase: noch 3 Tage", "MAC-Adresse: " + LicenseManager.getMac())
            .forEach { assertTrue(it, it in s.texts()) }
        s.click("Lizenz verwalten").waitFor("DE TV freischalten")
        a.onBackPressedDispatcher.onBackPressed()
        // The 1 s idle lets the back navigation settle; it must return to the Info screen with the
        // license card, not stay on the paywall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        s.waitFor("Lizenzcode: ABC-123"); gone(s, "DE TV freischalten")
    }
}
