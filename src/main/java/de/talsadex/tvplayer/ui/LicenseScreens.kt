/*
 * License UI: the "online required" gate, the paywall (full screen, optionally dismissible), the
 * trial banner, the license card on the info screen and the update dialog. Activation and status
 * checks go through activateLicense/refreshLicense, which reset busy and set info when done.
 */
package de.talsadex.tvplayer.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.talsadex.tvplayer.license.LicenseManager
import de.talsadex.tvplayer.license.LicenseState
import de.talsadex.tvplayer.license.LicenseStatus
import de.talsadex.tvplayer.license.UpdateInfo
import de.talsadex.tvplayer.license.Updater
import java.io.File
import kotlinx.coroutines.launch

/**
 * Maps each status to the German label shown after "Status: " on the paywall and on the license
 * card; UNKNOWN and NEEDS_ONLINE share one label. The when has no else branch, so a new
 * LicenseStatus value needs its own case here before this expression compiles again.
 */
private fun statusLabel(s: LicenseStatus): String = when (s) {
    LicenseStatus.TRIAL -> "Testphase"
    LicenseStatus.LICENSED -> "Lizenziert"
    LicenseStatus.EXPIRED -> "Testphase/Lizenz abgelaufen"
    LicenseStatus.PENDING -> "Zahlung ausstehend"
    LicenseStatus.BLOCKED -> "Gesperrt"
    LicenseStatus.UNKNOWN, LicenseStatus.NEEDS_ONLINE -> "Online-Prüfung nötig"
}

/**
 * Only exactly 1 takes the singular: 3 gives "Testphase: noch 3 Tage", 1 gives "Testphase: noch 1
 * Tag", and 0 or a negative count is printed unchanged with "Tage".
 */
private fun trialText(days: Int) = "Testphase: noch $days ${if (days == 1) "Tag" else "Tage"}"

/**
 * Shared line style for these screens: grey by default, Color.White where callers pass it for the
 * status line, and the 6 dp top padding spaces lines stacked in a Column.
 */
@Composable
private fun InfoLine(text: String, color: Color = Gray400) =
    Text(text, color = color, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))

/**
 * Status-check button used by both the paywall and the license card. busy and info belong to the
 * caller, so on the paywall this button and Aktivieren disable together and write to the same
 * message line.
 */
@Composable
private fun CheckStatusButton(busy: MutableState<Boolean>, info: MutableState<String?>) {
    // The scope is tied to this composable, so leaving the screen cancels a check that is still
    // running.
    val scope = rememberCoroutineScope()
    // busy is set synchronously in the click handler, before the coroutine starts, so the button
    // is disabled on the next frame and a quick second tap cannot launch a second check.
    OutlinedButton(
        onClick = { busy.value = true; scope.launch { refreshLicense(busy, info) } },
        enabled = !busy.value, shape = RoundedCornerShape(12.dp),
    ) { Text("Status prüfen", color = Color.White) }
}

/**
 * Stateless gate: the caller owns the checking flag and decides what a retry does. While checking
 * is true the retry button is replaced by a spinner, so a retry cannot be started twice.
 */
@Composable
fun OnlineRequiredScreen(checking: Boolean, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Gray950).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Online-Prüfung erforderlich", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "Die Lizenz muss online geprüft werden. Bitte Internetverbindung herstellen und erneut versuchen.",
            color = Gray400, fontSize = 15.sp, textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 520.dp).padding(top = 12.dp, bottom = 24.dp),
        )
        if (checking) {
            CircularProgressIndicator(color = MsRed)
            Text("Prüfe Lizenz …", color = Gray400, modifier = Modifier.padding(top = 12.dp))
        } else {
            Button(onClick = onRetry, shape = RoundedCornerShape(12.dp)) { Text("Erneut versuchen") }
        }
    }
}

/**
 * Full-screen purchase and activation screen. With onDismiss null it has no close button and
 * nothing here leaves the screen; with a callback, a close icon sits in the top-right corner. ls
 * is only read here, never changed.
 */
@Composable
fun PaywallScreen(ls: LicenseState, isTv: Boolean, onDismiss: (() -> Unit)?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Code, busy flag and result message are remembered per composition, so they start empty again
    // whenever the paywall leaves and re-enters the screen.
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<String?>(null) }
    // Drawn over the app when dismissible: the pointer handler takes the hits, so the app below gets no taps.
    Box(Modifier.fillMaxSize().background(Gray950).pointerInput(Unit) { detectTapGestures {} }) {
        // Capped at 680 dp and aligned top centre, so on a wide screen the content stays a centred
        // column; the scroll keeps the license card reachable on short screens.
        Column(
            Modifier.align(Alignment.TopCenter).widthIn(max = 680.dp).fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(24.dp)
        ) {
            Text("DE TV freischalten", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            InfoLine("Status: ${statusLabel(ls.status)}", Color.White)
            if (ls.message.isNotBlank()) InfoLine(ls.message)
            InfoLine("MAC-Adresse: ${LicenseManager.getMac()}")
            InfoLine("Geräte-Key: ${LicenseManager.getDeviceKey()}")
            // Each price gets a euro sign and they are joined with a middle dot, e.g. prices 5 and
            // 10 give "Preise: 5 € · 10 €".
            if (ls.prices.isNotEmpty()) InfoLine("Preise: " + ls.prices.joinToString(" · ") { "$it €" })
            if (ls.payUrl.isNotBlank()) {
                // On TV the payment URL is only printed as text; elsewhere a button hands it to
                // whatever app handles ACTION_VIEW, and runCatching drops the exception when no
                // such app exists, so the tap then does nothing.
                if (isTv) {
                    InfoLine("Bezahlen unter: ${ls.payUrl}", Blue)
                } else {
                    Button(
                        onClick = {
                            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ls.payUrl))) }
                        },
                        shape = RoundedCornerShape(12.dp), modifier = Modifier.padding(top = 12.dp),
                    ) { Text("Jetzt kaufen") }
                }
            }
            SectionCard("Lizenzcode") {
                MsTextField(code.value, { code.value = it }, placeholder = "Code eingeben", bg = Gray700,
                    modifier = Modifier.padding(top = 10.dp))
                Row(Modifier.padding(top = 12.dp), Arrangement.spacedBy(10.dp)) {
                    // Enabled only with a non-blank code and no check running; the code state
                    // itself, not its text, goes to activateLicense together with the shared busy
                    // and info.
                    Button(
                        onClick = { busy.value = true; scope.launch { activateLicense(ctx, code, busy, info) } },
                        enabled = !busy.value && code.value.isNotBlank(), shape = RoundedCornerShape(12.dp),
                    ) {
                        // The button is disabled while busy, so the spinner shows inside the
                        // greyed-out button until activateLicense resets busy.
                        if (busy.value) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text("Aktivieren")
                    }
                    CheckStatusButton(busy, info)
                }
                // Shows the latest result of either button; a newer result replaces the old one.
                info.value?.let { InfoLine(it) }
            }
        }
        // Drawn after the Column, so the close icon lies on top of the scrolling content.
        if (onDismiss != null) {
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Schließen", tint = Color.White)
            }
        }
    }
}

/**
 * Thin strip with the remaining trial days; what Freischalten opens is left to the caller's
 * onClick.
 */
@Composable
fun TrialBanner(state: LicenseState, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(MsRed.copy(alpha = 0.2f)).padding(horizontal = 14.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text takes all width the button leaves, so Freischalten stays at the right edge.
        Text(trialText(state.trialDaysLeft()), color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onClick) { Text("Freischalten", color = Color.White, fontWeight = FontWeight.Bold) }
    }
}

/**
 * License card for the info screen, with its own busy and info, separate from any paywall's. Lines
 * appear only when they carry data: the code when non-blank, the device count when slots is above
 * zero (used 1, slots 3 gives "Geräte: 1/3"), and the days left only in TRIAL status.
 */
@Composable
fun LicenseSection(state: LicenseState, onLicense: () -> Unit) {
    val busy = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<String?>(null) }
    SectionCard("Lizenz") {
        InfoLine("Status: ${statusLabel(state.status)}", Color.White)
        InfoLine("MAC-Adresse: ${LicenseManager.getMac()}")
        InfoLine("Geräte-Key: ${LicenseManager.getDeviceKey()}")
        if (state.licenseCode.isNotBlank()) InfoLine("Lizenzcode: ${state.licenseCode}")
        if (state.slots > 0) InfoLine("Geräte: ${state.used}/${state.slots}")
        if (state.status == LicenseStatus.TRIAL) InfoLine(trialText(state.trialDaysLeft()))
        Row(Modifier.padding(top = 12.dp), Arrangement.spacedBy(10.dp)) {
            // What this opens is left to the caller; in AppRoot it leads to the paywall, as the
            // infoShowsLicence test checks.
            Button(onClick = onLicense, shape = RoundedCornerShape(12.dp)) { Text("Lizenz verwalten") }
            CheckStatusButton(busy, info)
        }
        info.value?.let { InfoLine(it) }
    }
}

/**
 * The first confirm tap downloads the update into file; once a file is held, each later tap
 * installs it again without downloading. A failed download leaves file null and shows an error, so
 * the next tap tries the download anew.
 */
@Composable
fun UpdateDialog(info: UpdateInfo, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val file = remember { mutableStateOf<File?>(null) }
    // Disables the confirm button and shows the progress bar, so only one download runs at a time.
    var downloading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Gray800,
        title = { Text("Update verfügbar") },
        text = {
            Column {
                Text("Version ${info.versionName}", color = Color.White)
                if (info.notes.isNotBlank()) InfoLine(info.notes)
                if (downloading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 14.dp), color = MsRed)
                error?.let { InfoLine(it, MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val f = file.value
                    if (f == null) {
                        // Clears an old error so a retry starts without the previous failure text.
                        downloading = true; error = null
                        scope.launch {
                            // runCatching turns an exception from Updater.download into null, so a
                            // thrown error ends in the same message as a null result.
                            val d = runCatching { Updater.download(ctx, info) }.getOrNull()
                            file.value = d
                            downloading = false
                            // Install starts straight after a successful download; the file is
                            // stored first, so a later tap can install it again without a new
                            // download.
                            if (d == null) { error = "Download fehlgeschlagen" } else Updater.install(ctx, d)
                        }
                    } else Updater.install(ctx, f)
                },
                enabled = !downloading,
            ) { UpdateButtonContent(file)(this) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Später") } },
    )
}
