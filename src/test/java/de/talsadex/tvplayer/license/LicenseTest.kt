/*
 * Tests the licence gate and LicenseManager. MainActivity first starts against LicenseServerStub,
 * which refuses every request. The trial banner, paywall and update install are then driven by
 * setting LicenseManager.state directly. Last comes the manager's handling of a server answer and
 * its device ids.
 */
package de.talsadex.tvplayer.license

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.talsadex.tvplayer.MainActivity
import de.talsadex.tvplayer.testing.FileServer
import de.talsadex.tvplayer.testing.Screen
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.license.LicenseServerStub

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val day = 86_400_000L
    private var ctl: ActivityController<MainActivity>? = null

    @After fun tearDown() {
        ctl?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** MainActivity behind its gate, after the start check has failed (refused: online required). */
    private fun start(): Screen {
        // The activity is built and resumed in one step. The gate's retry button must appear, and
        // the status must stay UNKNOWN because the check failed.
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val s = Screen(ctl!!.get()).waitFor("Erneut versuchen")
        assertEquals(LicenseStatus.UNKNOWN, LicenseManager.state.value.status)
        return s
    }

    @Test fun gateRetryAndRefusedActivation() = LicenseServerStub().use { stub ->
        System.setProperty("detv.license.url", stub.url)
        val s = start().click("Erneut versuchen").waitFor("Erneut versuchen")
        assertTrue("Online-Prüfung erforderlich" in s.texts())
        // Setting EXPIRED directly brings up the activation dialog with the expired notice, and
        // that dialog offers no Schließen button.
        LicenseManager.state.value = LicenseState(status = LicenseStatus.EXPIRED)
        s.waitFor("DE TV freischalten").waitFor("Testphase/Lizenz abgelaufen")
        assertFalse("Schließen" in s.descriptions())
        // The stub echoes the code it receives, so AB-12 in the message shows that the app trims
        // and upper-cases " ab-12 " before sending it.
        s.setText("Code eingeben", " ab-12 ").click("Aktivieren").waitFor("Lizenzcode AB-12 ist ungültig")
        assertEquals(LicenseStatus.EXPIRED, LicenseManager.state.value.status)
    }

    @Test fun trialBannerPaywallAndUpdate() = FileServer(mapOf("/u.apk" to byteArrayOf(1, 2, 3))).use { srv ->
        val s = start()
        // 2.5 days of trial left is shown as 3 days, so the days are rounded up.
        LicenseManager.state.value = LicenseState(LicenseStatus.TRIAL, System.currentTimeMillis() + day * 5 / 2,
            update = UpdateInfo(99, "2.0", "Neu", srv.url("/u.apk")))
        s.waitFor("Testphase: noch 3 Tage").waitFor("Update verfügbar").click("Jetzt aktualisieren").waitFor("Installieren")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Installing must have saved the download as updates/update.apk in the cache and started
        // an ACTION_VIEW intent with a content URI from the app's file provider.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content", i.data!!.scheme)
        assertEquals("de.talsadex.tvplayer.fileprovider", i.data!!.authority)
        assertTrue(File(app.cacheDir, "updates/update.apk").readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // During the trial the activation dialog can be closed again, unlike in the EXPIRED case.
        s.click("Später").click("Freischalten").waitFor("DE TV freischalten").clickDesc("Schließen")
        assertFalse(s.texts().any { "freischalten" in it })
    }

    @Test fun serverAnswersAndDeviceIds() = runBlocking {
        LicenseManager.init(ApplicationProvider.getApplicationContext())
        // init must run before deviceHash is read. The payload names this device but carries a
        // signature the test expects to be rejected, so neither refresh nor activate may change
        // the UNKNOWN state.
        FileServer(mapOf("/api.php" to """{"payload":"{\"status\":\"licensed\",\"device\":\"${LicenseManager.deviceHash}\"}","sig":"AAAA"}""".toByteArray())).use { srv ->
            System.setProperty("detv.license.url", srv.url("/api.php"))
            assertFalse(LicenseManager.refresh())
            assertEquals(LicenseState(LicenseStatus.UNKNOWN), LicenseManager.state.value)
            assertEquals(false to "Ungültige Serverantwort", LicenseManager.activate("X"))
            assertEquals(LicenseState(LicenseStatus.UNKNOWN), LicenseManager.state.value)
        }
        LicenseServerStub().use { stub ->
            System.setProperty("detv.license.url", stub.url)
            // The stub's refusal is passed through, with " x1" sent as X1.
            assertEquals(false to "Lizenzcode X1 ist ungültig", LicenseManager.activate(" x1"))
        }
        assertTrue(LicenseManager.getDeviceKey().matches(Regex("\\d{6}")))
        assertTrue(LicenseManager.getMac().matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
    }
}
