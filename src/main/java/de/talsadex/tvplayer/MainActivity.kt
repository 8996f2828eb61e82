/*
 * Starts the app: the activity initializes Repo and LicenseManager, then composes LicenseGate
 * around AppRoot. LicenseGate observes LicenseManager.state and refreshes it in a loop. It then
 * shows AppRoot, an online-required screen or a paywall, with an update dialog on top. AppRoot
 * keeps all navigation in local Compose state: a section picked from the side rail, an optional
 * Sub screen that replaces that section's content, a dismissible paywall overlay and an exit
 * confirmation. Layout switches on isTv and on the available width, which BoxWithConstraints
 * measures.
 */
package de.talsadex.tvplayer

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.talsadex.tvplayer.data.Repo
import de.talsadex.tvplayer.license.LicenseManager
import de.talsadex.tvplayer.license.LicenseStatus
import de.talsadex.tvplayer.license.Updater
import de.talsadex.tvplayer.ui.AppHeader
import de.talsadex.tvplayer.ui.ChannelsScreen
import de.talsadex.tvplayer.ui.EditPlaylistScreen
import de.talsadex.tvplayer.ui.FavoritesScreen
import de.talsadex.tvplayer.ui.InfoScreen
import de.talsadex.tvplayer.ui.MsTheme
import de.talsadex.tvplayer.ui.OnlineRequiredScreen
import de.talsadex.tvplayer.ui.ParentalScreen
import de.talsadex.tvplayer.ui.PaywallScreen
import de.talsadex.tvplayer.ui.PlaylistsScreen
import de.talsadex.tvplayer.ui.RailButton
import de.talsadex.tvplayer.ui.RecentScreen
import de.talsadex.tvplayer.ui.SettingsScreen
import de.talsadex.tvplayer.ui.TrialBanner
import de.talsadex.tvplayer.ui.UpdateDialog
import de.talsadex.tvplayer.ui.Gray700
import de.talsadex.tvplayer.ui.Gray800
import de.talsadex.tvplayer.ui.Gray900
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both singletons get the application context before setContent, so the first composition,
        // which reads LicenseManager.state, finds them initialized.
        Repo.init(applicationContext)
        LicenseManager.init(applicationContext)
        setContent {
            MsTheme {
                LicenseGate {
                    // finish() is handed down as onExit and is called only from the confirm button
                    // of AppRoot's exit dialog.
                    AppRoot({ finish() })
                }
            }
        }
    }
}

/**
 * The device counts as a TV when the UI mode is television. If the service is unavailable, the as?
 * cast yields null and the comparison is false, so the leanback or Fire TV system features decide.
 */
fun isTv(ctx: Context): Boolean {
    val uiMode = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    val pm = ctx.packageManager
    return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature("amazon.hardware.fire_tv")
}

/** Gates the whole app behind license status. TRIAL/LICENSED → app; any other status → non-dismissible paywall;
 *  UNKNOWN/NEEDS_ONLINE → "online required". Refreshes on start + every 6h. */
@Composable
fun LicenseGate(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val ls by LicenseManager.state
    var checking by remember { mutableStateOf(true) }
    var updateDismissed by remember { mutableStateOf(false) }

    // Keyed on Unit, the loop starts once when LicenseGate enters composition and is cancelled
    // when it leaves; the delay is 6 × 60 × 60 × 1000 = 21,600,000 ms. Managed playlists are
    // synced into Repo only when refresh reports success, and checking brackets each refresh so
    // OnlineRequiredScreen can show progress.
    LaunchedEffect(Unit) {
        while (true) {
            checking = true
            val ok = LicenseManager.refresh()
            if (ok) Repo.syncManaged(LicenseManager.state.value.playlists)
            checking = false
            delay(6 * 60 * 60 * 1000L)
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A device that isn't a TV still gets the TV paywall layout when the window is at least
        // 720 dp wide, e.g. a tablet at 800 dp.
        val isTv = isTv(ctx) || maxWidth >= 720.dp
        // The gate recomposes whenever LicenseManager.state changes, so a refresh that moves
        // status to TRIAL or LICENSED swaps in the content with no navigation; the paywall in the
        // other branch gets no onDismiss.
        when (ls.status) {
            LicenseStatus.TRIAL, LicenseStatus.LICENSED -> content()
            LicenseStatus.UNKNOWN, LicenseStatus.NEEDS_ONLINE ->
                OnlineRequiredScreen(checking = checking) {
                    // Manual retry in the composition's scope; only the status it leaves in
                    // LicenseManager.state changes what is shown.
                    scope.launch { checking = true; LicenseManager.refresh(); checking = false }
                }
            else -> PaywallScreen(ls = ls, isTv = isTv, onDismiss = null)
        }
    }
    // Update check runs regardless of license status.
    val update = ls.update
    // updateDismissed lives in remember, not rememberSaveable, so the dialog shows again after the
    // gate leaves composition or the activity is recreated, as long as Updater.isNewer still
    // holds.
    if (!updateDismissed && update != null && Updater.isNewer(ctx, update)) {
        UpdateDialog(info = update, onDismiss = { updateDismissed = true })
    }
}

/**
 * Main shell, shown once the license allows it; onExit is the activity's finish.
 */
@Composable
fun AppRoot(onExit: () -> Unit) {
    val ctx = LocalContext.current
    // The device check runs once per composition, while the width-based flags below are recomputed
    // on every resize.
    val tv = remember { isTv(ctx) }

    // section and railExpanded survive recreation through rememberSaveable; sub, confirmExit and
    // paywallOpen are plain remember and reset.
    var section by rememberSaveable { mutableStateOf(Section.PLAYLISTS) }
    var sub by remember { mutableStateOf<Sub?>(null) }
    var railExpanded by rememberSaveable { mutableStateOf(true) }
    var confirmExit by remember { mutableStateOf(false) }
    var paywallOpen by remember { mutableStateOf(false) }
    val ls by LicenseManager.state

    // Back closes the paywall first, and the second handler is disabled while it is open.
    // Otherwise back clears sub, then returns to PLAYLISTS. When neither handler is enabled, back
    // falls through to the activity.
    BackHandler(enabled = paywallOpen) { paywallOpen = false }
    BackHandler(enabled = !paywallOpen && (sub != null || section != Section.PLAYLISTS)) {
        if (sub != null) sub = null else section = Section.PLAYLISTS
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Gray900)) {
        // Example: an 800 dp window on a device that isn't a TV gives wide = true but expandedRail
        // = false, so screens use the wide layout while the rail stays compact.
        val expandedRail = tv || maxWidth >= 1000.dp
        val wide = tv || maxWidth >= 720.dp

        Column(Modifier.fillMaxSize()) {
        AppHeader(onToggleRail = { railExpanded = !railExpanded })

        // Trial banner (only during the trial).
        if (ls.status == LicenseStatus.TRIAL) TrialBanner(state = ls) { paywallOpen = true }

        // Row respects the IME (keyboard) and navigation bar insets.
        Row(Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            if (railExpanded) {
                Column(
                    Modifier.fillMaxHeight().background(Gray900)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                ) {
                    // Dividers go before indexes 1 and 3, i.e. before FAVORITES and PARENTAL, so
                    // reordering Section moves the groups.
                    Section.entries.forEachIndexed { i, s ->
                        if (i == 1 || i == 3) { // group separators
                            HorizontalDivider(
                                Modifier.padding(vertical = 8.dp).width(if (expandedRail) 196.dp else 56.dp),
                                color = Gray700,
                            )
                        }
                        // A rail item is highlighted only while no Sub is open; tapping any item,
                        // even the current one, closes the open Sub.
                        RailButton(s.icon, s.label, selected = section == s && sub == null, expanded = expandedRail) {
                            section = s; sub = null
                        }
                    }
                    HorizontalDivider(
                        Modifier.padding(vertical = 8.dp).width(if (expandedRail) 196.dp else 56.dp),
                        color = Gray700,
                    )
                    // Exit only opens the confirmation dialog; the activity finishes from that
                    // dialog's confirm button.
                    RailButton(
                        Icons.AutoMirrored.Filled.ExitToApp, "Beenden",
                        selected = false,
                        expanded = expandedRail,
                    ) { confirmExit = true }
                }
            }

            // Content area takes the remaining width.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                // Copied to a local val so the is-checks below can smart-cast, since sub is a
                // delegated var.
                val s = sub
                // An open Sub takes precedence over the section, and its callbacks reset sub to
                // null to return to the section.
                when {
                    s is Sub.Channels -> ChannelsScreen(playlist = s.playlist, wide = wide, onBack = { sub = null })
                    s is Sub.Edit -> EditPlaylistScreen(playlist = s.playlist, onDone = { sub = null })
                    // Sub.Edit(null) from onAdd opens the editor for a new playlist, while
                    // Edit(pl) edits an existing one.
                    section == Section.PLAYLISTS -> PlaylistsScreen(
                        onAdd = { sub = Sub.Edit(null) },
                        onEdit = { pl -> sub = Sub.Edit(pl) },
                        onOpen = { pl -> sub = Sub.Channels(pl) },
                    )
                    // showHidden follows the wide flag, so narrow windows pass false.
                    section == Section.FAVORITES -> FavoritesScreen(showHidden = wide)
                    section == Section.RECENT -> RecentScreen(showHidden = wide)
                    section == Section.PARENTAL -> ParentalScreen()
                    section == Section.SETTINGS -> SettingsScreen()
                    // Info opens the same dismissible paywall overlay as the trial banner.
                    section == Section.INFO -> InfoScreen(onLicense = { paywallOpen = true })
                }
            }
        }
        }

        // Drawn after the Column inside the same box, so it covers the header, rail and content;
        // unlike the gate's paywall, it has an onDismiss.
        if (paywallOpen) {
            PaywallScreen(ls = ls, isTv = wide, onDismiss = { paywallOpen = false })
        }
    }

    // Dismissing by an outside tap, by back or with Abbrechen only resets confirmExit; Beenden
    // calls onExit.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = { Button(onClick = onExit) { Text("Beenden") } },
            dismissButton = { TextButton(onClick = { confirmExit = false }) { Text("Abbrechen") } },
            title = { Text("App wirklich schließen?") },
            containerColor = Gray800,
        )
    }
}
