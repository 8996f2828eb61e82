/*
 * Builds the secondary screens of the TV app: the favorites and recently-watched lists, parental
 * controls, settings and an info page. Both channel lists go through one shared list screen, which
 * filters entries through visibleChannels before showing them. That filter checks the playlist
 * protection flags and locked groups from Repo.prefs against the session-wide unlock sets in Repo.
 * Screens read Prefs.revision.intValue and use it as the key for their remembered data, so a
 * change in preferences that bumps the revision makes them recompute. Settings and PIN changes are
 * written to Repo.prefs as soon as the user acts, and local state only mirrors the stored values.
 */
package de.talsadex.tvplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.talsadex.tvplayer.R
import de.talsadex.tvplayer.data.Channel
import de.talsadex.tvplayer.data.ContentType
import de.talsadex.tvplayer.data.Playlist
import de.talsadex.tvplayer.data.Prefs
import de.talsadex.tvplayer.data.Repo
import de.talsadex.tvplayer.license.LicenseManager

/** Filtert gesperrte Playlists/Kategorien nur vor der Anzeige heraus. */
private fun visibleChannels(list: List<Channel>): Pair<List<Channel>, Int> {
    // Builds a lookup by playlist id once, so each channel costs one map access rather than a scan
    // of all playlists.
    val plMap = Repo.prefs.playlists().associateBy { it.id }
    val lockedG = Repo.prefs.lockedGroups()
    val out = list.filter { ch ->
        val p = plMap[ch.playlistId]
        // A channel is kept only if all three hold: its playlist exists, the playlist is
        // unprotected or was unlocked this session, and its group is unlocked or was unlocked this
        // session.
        p != null &&
            (!p.isProtected || p.id in Repo.unlockedPlaylists) &&
            (ch.groupKey !in lockedG || ch.groupKey in Repo.unlockedGroups)
    }
    // The second value counts the dropped entries; for example, 5 input channels with 2 filtered
    // out return the 3 kept channels and 2.
    return out to (list.size - out.size)
}

// ---------- Favoriten / Zuletzt gesehen ----------

@Composable
private fun ChannelListScreen(
    title: String,
    channels: () -> List<Channel>,
    emptyText: String,
    showHidden: Boolean,
    onClear: (() -> Unit)?
) {
    // Captured once here, because the click lambda below runs outside composition and cannot read
    // LocalContext itself.
    val ctx = LocalContext.current
    // Listen neu berechnen, sobald Favoriten/History/Sperren sich ändern
    val rev = Prefs.revision.intValue
    // Both the filtering and the channels() call are cached per revision, so scrolling and other
    // recompositions do not query the preferences again. New data appears only when the revision
    // changes.
    val (list, hidden) = remember(rev) { visibleChannels(channels()) }
    // A hash set makes the per-row favorite check below constant-time; it is refreshed on the same
    // revision as the list.
    val favKeys = remember(rev) { Repo.prefs.favorites().map { it.key }.toHashSet() }
    val now = System.currentTimeMillis()
    Column(Modifier.fillMaxSize().padding(14.dp)) {
        ScreenHeader(title) {
            // The delete action appears only on screens that pass an onClear handler, and only
            // when there is something visible to clear.
            if (onClear != null && list.isNotEmpty()) {
                IconButton(onClick = onClear) {
                    Icon(painterResource(R.drawable.ic_delete), "Löschen", tint = Color.White)
                }
            }
        }
        // This notice shows only the filtered-out count from visibleChannels, so the user knows
        // that entries exist but are hidden.
        if (hidden > 0) {
            Text(
                "$hidden Einträge aus geschützten Playlists/Kategorien ausgeblendet",
                fontSize = 12.sp, color = Gray500, modifier = Modifier.padding(top = 8.dp)
            )
        }
        if (list.isEmpty()) {
            EmptyState(title, emptyText)
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
                // The row index is part of the key, so keys stay unique even if the same channel
                // key appears twice in the list. Otherwise LazyColumn would fail on duplicate
                // keys.
                itemsIndexed(list, key = { i, c -> "$i|${c.key}" }) { _, ch ->
                    Row(
                        Modifier.fillMaxWidth()
                            .border(1.dp, if (favKeys.contains(ch.key)) Blue else Color.Transparent)
                            .clickable {
                                // Passes the filtered list, not the raw one, so channels hidden by
                                // locks are not handed on together with the chosen channel.
                                openChannel(ctx, ch, Repo.prefs.playlist(ch.playlistId), list)
                            }
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Fixed width with a 16:9 ratio gives every logo slot the same 104-dp by
                        // about 58.5-dp box, whatever the size of the logo.
                        Box(
                            Modifier.width(104.dp).aspectRatio(16f / 9f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Gray800)
                        ) {
                            LogoImage(ch.logo, Modifier.fillMaxWidth().fillMaxHeight().padding(6.dp), ContentScale.Fit)
                        }
                        Column(Modifier.weight(1f)) {
                            Text(ch.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Series and movies show just their group. Every other type, including
                            // live channels, gets a "Live ·" prefix before the group.
                            Text(
                                when (ch.type) {
                                    ContentType.SERIES -> ch.group
                                    ContentType.MOVIE -> ch.group
                                    else -> "Live · ${ch.group}"
                                },
                                fontSize = 12.sp, color = Gray500, maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Divider(color = Gray800, thickness = 1.dp)
                }
            }
        }
    }
}

@Composable
fun FavoritesScreen(showHidden: Boolean) {
    // Passes null as onClear, so the favorites screen never shows a delete button.
    ChannelListScreen(
        "Favoriten",
        { Repo.prefs.favorites() },
        "Tippe in einer Playlist auf den Stern, um Sender hier zu sammeln.",
        showHidden, null
    )
}

@Composable
fun RecentScreen(showHidden: Boolean) {
    // The trailing lambda is the onClear handler, so this screen's delete button wipes the recent
    // history through the preferences.
    ChannelListScreen(
        "Zuletzt gesehen",
        { Repo.prefs.recent() },
        "Hier erscheinen zuletzt abgespielte Sender und Filme.",
        showHidden
    ) { Repo.prefs.clearRecent() }
}

// ---------- Kindersicherung ----------

@Composable
fun ParentalScreen() {
    val ctx = LocalContext.current
    // The PIN fields use rememberSaveable, so typed digits survive configuration changes. The
    // pending unlock action uses plain remember because a lambda cannot be saved.
    var oldPin by rememberSaveable { mutableStateOf("") }
    var newPin by rememberSaveable { mutableStateOf("") }
    var repeat by rememberSaveable { mutableStateOf("") }
    // Holds the action to run after a correct PIN; while it is non-null, the PIN dialog at the end
    // of this function is shown.
    var pendingUnlock by remember { mutableStateOf<(() -> Unit)?>(null) }
    val rev = Prefs.revision.intValue
    // Sorted so the locked categories appear in a stable order; this recomputes whenever the
    // preferences revision changes.
    val locked = remember(rev) { Repo.prefs.lockedGroups().sorted() }
    val plMap = remember(rev) { Repo.prefs.playlists().associateBy { it.id } }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp).widthIn(max = 760.dp)
    ) {
        ScreenHeader("Kindersicherung")

        SectionCard("PIN ändern") {
            FieldLabel("Aktuelle PIN")
            // The filter rejects any edit that would exceed 8 characters or contain a non-digit. A
            // paste such as "12a4" is ignored completely and the field keeps its previous value.
            MsTextField(oldPin, { if (it.length <= 8 && it.all(Char::isDigit)) oldPin = it },
                keyboard = KeyboardType.NumberPassword, singleLine = true, bg = Gray700)
            FieldLabel("Neue PIN (4–8 Ziffern)")
            MsTextField(newPin, { if (it.length <= 8 && it.all(Char::isDigit)) newPin = it },
                keyboard = KeyboardType.NumberPassword, singleLine = true, bg = Gray700)
            FieldLabel("Neue PIN wiederholen")
            MsTextField(repeat, { if (it.length <= 8 && it.all(Char::isDigit)) repeat = it },
                keyboard = KeyboardType.NumberPassword, singleLine = true, bg = Gray700)
            Button(
                onClick = {
                    when {
                        // The checks run in order and stop at the first failure. For example, a
                        // correct old PIN with new "123" and repeat "123" gives the minimum-length
                        // message, not the mismatch message.
                        oldPin != Repo.prefs.pin -> toast(ctx, "Aktuelle PIN ist falsch")
                        newPin.length < 4 -> toast(ctx, "Die neue PIN braucht mindestens 4 Ziffern")
                        newPin != repeat -> toast(ctx, "Die PINs stimmen nicht überein")
                        else -> {
                            // After a successful save, all three fields are cleared so the old and
                            // new PINs do not remain on screen.
                            Repo.prefs.pin = newPin; oldPin = ""; newPin = ""; repeat = ""
                            toast(ctx, "PIN gespeichert")
                        }
                    }
                },
                modifier = Modifier.padding(top = 18.dp)
            ) { Text("PIN speichern") }
            Text(
                "Standard-PIN ab Werk: 0000 – bitte gleich ändern.",
                fontSize = 12.sp, color = Gray500, modifier = Modifier.padding(top = 10.dp)
            )
        }

        SectionCard("Gesperrte Kategorien") {
            Text(
                "In einer Playlist eine Kategorie lange gedrückt halten (Fernbedienung: OK gedrückt halten), um sie zu sperren oder zu entsperren.",
                fontSize = 13.sp, color = Gray400, modifier = Modifier.padding(top = 6.dp)
            )
            if (locked.isEmpty()) {
                Text("Keine Kategorien gesperrt.", color = Gray500, modifier = Modifier.padding(top = 12.dp))
            }
            // Each lock key has the form playlist id, then '|', then group name; both parts are
            // split at the first '|'. So "abc|News|HD" gives playlist "abc" and group "News|HD". A
            // key without '|' yields the whole key for both parts.
            locked.forEach { key ->
                val playlistId = key.substringBefore('|')
                val group = key.substringAfter('|')
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(group, color = Color.White)
                        // If the playlist of a lock no longer exists, the lock is still listed
                        // with a placeholder name so it can be removed.
                        Text(plMap[playlistId]?.name ?: "Unbekannte Playlist", fontSize = 12.sp, color = Gray500)
                    }
                    // Unlocking is deferred: the button only stores the action, and it runs after
                    // PIN entry in the dialog below.
                    TextButton(onClick = { pendingUnlock = { Repo.prefs.setGroupLocked(key, false) } }) {
                        Text("Entsperren", color = Color.White)
                    }
                }
            }
        }

        SectionCard("Sitzung") {
            Text(
                "Einmal per PIN geöffnete Playlists und Kategorien bleiben bis zum App-Neustart offen.",
                fontSize = 13.sp, color = Gray400, modifier = Modifier.padding(top = 6.dp)
            )
            OutlinedButton(
                onClick = { Repo.unlockedPlaylists.clear(); Repo.unlockedGroups.clear(); toast(ctx, "Alles wieder gesperrt") },
                modifier = Modifier.padding(top = 12.dp)
            ) { Text("Alle Entsperrungen zurücksetzen", color = Color.White) }
        }
        Spacer(Modifier.height(24.dp))
    }

    pendingUnlock?.let { cb ->
        PinDialog(onDismiss = { pendingUnlock = null }) {
            // The pending action is cleared before it runs, so the dialog closes and a second
            // confirmation cannot repeat the unlock.
            pendingUnlock = null; cb()
        }
    }
}

// ---------- Einstellungen (Settings) ----------

@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    // The user-agent draft is saveable, while the two choice indices below use plain remember and
    // are read again from the preferences whenever the screen enters composition.
    var ua by rememberSaveable { mutableStateOf(Repo.prefs.userAgent) }
    var resize by remember { mutableIntStateOf(Repo.prefs.resizeMode) }
    var epgHours by remember { mutableIntStateOf(Repo.prefs.epgRefreshHours) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp).widthIn(max = 760.dp)
    ) {
        ScreenHeader("Einstellungen")

        SectionCard("Wiedergabe") {
            FieldLabel("User-Agent")
            MsTextField(ua, { ua = it }, bg = Gray700)
            Row(Modifier.padding(top = 10.dp), Arrangement.spacedBy(10.dp)) {
                // Stores the trimmed text, or the built-in default if it is blank. The field then
                // reloads the stored value, so "  abc " shows as "abc" after saving.
                Button(
                    onClick = {
                        Repo.prefs.userAgent = ua.trim().ifBlank {
                            Prefs.DEFAULT_UA
                        }
                        ua = Repo.prefs.userAgent
                        toast(ctx, "User-Agent gespeichert")
                    }
                ) { Text("Speichern") }
                // Only fills the field with the default; nothing is stored until Speichern is
                // pressed.
                OutlinedButton(
                    onClick = { ua = Prefs.DEFAULT_UA }
                ) { Text("Standard", color = Color.White) }
            }

            FieldLabel("Bildformat im Player")
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                // The stored resize mode is the list index (0, 1 or 2), so reordering these labels
                // would change the meaning of saved values.
                listOf("Anpassen", "Füllen", "Zoom").forEachIndexed { i, label ->
                    PillChip(label, selected = resize == i, onClick = { resize = i; Repo.prefs.resizeMode = i })
                }
            }
        }

        SectionCard("EPG") {
            FieldLabel("EPG automatisch neu laden nach")
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                // A chip is highlighted only if the stored hours equal one of these four values;
                // any other stored value leaves all chips unselected.
                listOf(6, 12, 24, 48).forEach { hours ->
                    PillChip("$hours Std.", selected = epgHours == hours,
                        onClick = { epgHours = hours; Repo.prefs.epgRefreshHours = hours })
                }
            }
        }

        SectionCard("Speicher") {
            Row(Modifier.padding(top = 12.dp), Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { Repo.clearEpgCache(); toast(ctx, "EPG-Cache geleert") }
                ) {
                    Icon(painterResource(R.drawable.ic_delete), null, Modifier.size(18.dp), tint = Color.White)
                    Spacer(Modifier.width(6.dp)); Text("EPG-Cache leeren")
                }
                OutlinedButton(
                    onClick = { Repo.prefs.clearRecent(); toast(ctx, "Verlauf gelöscht") }
                ) { Text("Verlauf löschen", color = Color.White) }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

// ---------- Info ----------

@Composable
fun InfoScreen(onLicense: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp).widthIn(max = 760.dp)
    ) {
        ScreenHeader("Info")
        // Reads the current license state once per composition and passes it, together with the
        // navigation callback, to the license section.
        LicenseSection(LicenseManager.state.value, onLicense)
        SectionCard("DE TV 1.0.0") {
            // Each string becomes its own Text with top padding, so a sentence split over two
            // entries is shown as two separate lines.
            listOf(
                "Die App verbindet sich über das lokale Netzwerk mit deinem Heimserver",
                "(Standard: Port 3000) und lädt von dort Playlists, Kategorien und EPG.",
                "EPG-Sendungsbewertungen verwaltest du in der Web-Oberfläche deines Servers.",
                "Mit dem globalen Suchen-Knopf (Ansicht wechseln, auf dem Fernseher die",
                "Menü-Taste) durchsuchst du alle Playlists und Kategorien.",
                "Nutze den Reiter „Medien“, um direkt in Live-Programm, Filme oder Serien",
                "zu wechseln. Logos lädt die App auf Wunsch für Bewertungen nach –",
                "schalte es beim ersten Start ein und dauerhaft unter Playlists → Logos & TMDb."
            ).forEach {
                Text(it, color = Gray400, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Text(
                "Alle Playlists und Gruppen deines Provider findest du auch über den Button " +
                    "„Playlists“ im oberen Bereich.",
                color = Gray400, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)
            )
        }
        SectionCard("Bedienung") {
            listOf(
                "OK/Enter – auswählen und Player einblenden",
                "Medientaste – Wiedergabe starten oder stoppen",
                "Pfeile auf OK halten (Live-Liste) – Sender als Favorit markieren",
                "Zurück – Übersicht öffnen bzw. Suche / Player schließen (gedrückt halten",
                "beendet die App), Geräte-Home – App in den Hintergrund"
            ).forEach {
                Text(it, color = Gray400, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
        SectionCard("Entwickler") {
            Text("Jan Muster", color = Gray400, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            Text("Fehler gefunden? Bitte direkt melden.", color = Gray400,
                fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            Text("kontakt@entwickler.example", fontSize = 13.sp, fontWeight = FontWeight.Bold,
                color = Blue, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
