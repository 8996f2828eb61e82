/*
 * Compose screens for listing, opening, refreshing and deleting playlists, and for adding or
 * editing one. PlaylistsScreen caches the stored playlists until Prefs.revision changes, and
 * routes every card action through guarded. For a protected playlist that is not yet unlocked,
 * guarded holds the action back until the PIN dialog confirms. Refreshes and the server sync run
 * in the composition's coroutine scope; the ids being refreshed are tracked so each card can show
 * a spinner. EditPlaylistScreen checks the form and builds a Playlist that keeps the existing id,
 * or gets a new one. It hands the Playlist to Repo.refreshPlaylist and calls onDone only after
 * that succeeds.
 */
package de.talsadex.tvplayer.ui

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.talsadex.tvplayer.data.Playlist
import de.talsadex.tvplayer.data.Prefs
import de.talsadex.tvplayer.data.Repo
import de.talsadex.tvplayer.license.LicenseManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

/** Playlist overview screen. */
@Composable
fun PlaylistsScreen(
  onAdd: () -> Unit,
  onEdit: (Playlist) -> Unit,
  onOpen: (Playlist) -> Unit,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // The revision value is the key of the remember below, so the sorted list is rebuilt only when
  // the revision changes and is reused on other recompositions.
  val revision by Prefs.revision
  // Managed (server) playlists first, then user-owned ones.
  val playlists = remember(revision) { Repo.prefs.playlists().sortedByDescending { it.managed } }
  var syncing by remember { mutableStateOf(false) }
  var revealTarget by remember { mutableStateOf<Playlist?>(null) }
  // A fresh immutable set is assigned on every change, which is what makes the state write
  // visible; an id in the set makes its card show a spinner instead of the menu.
  var refreshingIds by remember { mutableStateOf(setOf<String>()) }
  // Holds the deferred action; while it is non-null the PIN dialog below is shown.
  var pendingConfirm by remember { mutableStateOf<(() -> Unit)?>(null) }
  var deleteTarget by remember { mutableStateOf<Playlist?>(null) }

  // Refresh the license and sync managed playlists from the server.
  fun syncFromServer() {
    // syncing drives the spinner on the MAC card while the refresh runs, and is cleared after the
    // refresh returns.
    scope.launch {
      syncing = true
      val ok = LicenseManager.refresh()
      // Managed playlists are synced only when the license refresh succeeded, using the playlist
      // list from the refreshed license state.
      if (ok) Repo.syncManaged(LicenseManager.state.value.playlists)
      syncing = false
      toast(context, if (ok) "Listen abgeglichen" else "Keine Verbindung zum Server")
    }
  }

  /** Runs [action], but asks for the PIN first if [playlist] is protected and not yet unlocked. */
  fun guarded(playlist: Playlist, action: () -> Unit) {
    // Example: the first Open on protected playlist "a" only stores the closure. After the PIN
    // dialog confirms, "a" is added to the unlocked set and onOpen runs. Later actions on "a" then
    // run at once.
    if (playlist.isProtected && playlist.id !in Repo.unlockedPlaylists) {
      pendingConfirm = { Repo.unlockedPlaylists += playlist.id; action() }
    } else action()
  }

  Column(
    modifier = Modifier.fillMaxSize().padding(14.dp),
    verticalArrangement = Arrangement.Top,
  ) {
    ScreenHeader(
      title = "Playlists",
      actions = {
        Button(onClick = onAdd, shape = RoundedCornerShape(12.dp),
          modifier = Modifier.padding(end = 6.dp)) {
          Icon(Icons.Filled.Add, null, modifier = Modifier.size(20.dp))
          Spacer(Modifier.width(6.dp)); Text("Hinzufügen")
        }
      },
    )

    // MAC address card with server sync.
    MacCard(onRefresh = { syncFromServer() }, syncing = syncing)

    // With no playlists, the empty state replaces the list and offers its own add button.
    if (playlists.isEmpty()) {
      EmptyState(
        title = "Noch keine Playlist",
        message = "Nenne deinem Anbieter die MAC-Adresse oben oder füge selbst eine M3U-Playlist hinzu.",
        action = { Button(onClick = onAdd) { Text("Hinzufügen") } },
      )
    } else {
      LazyColumn(Modifier.fillMaxSize().padding(top = 10.dp)) {
        // Keying by id ties each card's remembered menu state to its playlist, even when the list
        // is re-sorted or shortened.
        items(playlists, key = { it.id }) { pl ->
          PlaylistCard(
            playlist = pl,
            refreshing = pl.id in refreshingIds,
            onOpen = { guarded(pl) { onOpen(pl) } },
            onRefresh = {
              guarded(pl) {
                scope.launch {
                  // The id is added before the suspending call so the spinner appears right away;
                  // the finally block removes it again on success, failure or cancellation.
                  refreshingIds = refreshingIds + pl.id
                  try {
                    val updated = Repo.refreshPlaylist(pl)
                    toast(context, "Aktualisiert – ${updated.channelCount} Einträge")
                  } catch (ce: CancellationException) {
                    // Cancellation is rethrown so it ends the coroutine instead of being reported
                    // as a failed refresh.
                    throw ce
                  } catch (e: Exception) {
                    // Falls back to the exception's class name when it has no message.
                    toast(context, "Aktualisierung fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}")
                  } finally {
                    refreshingIds = refreshingIds - pl.id
                  }
                }
              }
            },
            onEdit = { guarded(pl) { onEdit(pl) } },
            onDelete = { guarded(pl) { deleteTarget = pl } },
            onReveal = { guarded(pl) { revealTarget = pl } },
          )
        }
      }
    }
  }

  // PIN gate for protected playlists.
  pendingConfirm?.let { confirm ->
    PinDialog(onDismiss = { pendingConfirm = null }, onConfirm = {
      pendingConfirm = null; confirm()
    })
  }
  // Shows the link of a managed playlist.
  revealTarget?.let { pl ->
    RevealLinkDialog(playlist = pl, onDismiss = { revealTarget = null })
  }

  // Only the confirm button deletes; dismissing or cancelling just clears the target.
  deleteTarget?.let { pl ->
    AlertDialog(
      onDismissRequest = { deleteTarget = null },
      confirmButton = { Button(onClick = { Repo.deletePlaylist(pl); deleteTarget = null }) { Text("LÖSCHEN") } },
      dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Abbrechen") } },
      title = { Text("Playlist löschen?") },
      text = { Text("„${pl.name}“ wird inkl. Favoriten und Verlauf entfernt.", color = Gray400) },
      containerColor = Gray800,
    )
  }
}

/**
 * Shows a badge, the name with a lock for protected playlists, two status lines, and either a
 * spinner or an overflow menu. All actions are passed up to the caller.
 */
@Composable
private fun PlaylistCard(
  playlist: Playlist,
  refreshing: Boolean,
  onOpen: () -> Unit,
  onRefresh: () -> Unit,
  onEdit: () -> Unit,
  onDelete: () -> Unit,
  onReveal: () -> Unit,
) {
  // The menu opens from a long press on the card or from the overflow button.
  var menuOpen by remember { mutableStateOf(false) }
  Row(
    modifier = Modifier
      .fillMaxWidth().padding(vertical = 5.dp)
      .tvClickable(onLongClick = { menuOpen = true }, onClick = onOpen)
      .background(Gray800)
      .padding(14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // TV avatar badge
    Box(
      modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
        .background(MsRed.copy(alpha = 0.18f)),
      contentAlignment = Alignment.Center,
    ) {
      Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(30.dp), tint = MsRed)
    }
    // weight(1f) gives the text column the remaining width, so the trailing button or spinner
    // keeps its space and long names are ellipsized.
    Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(playlist.name, color = Color.White, fontSize = 17.sp,
          fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f))
        if (playlist.isProtected) {
          Spacer(Modifier.width(6.dp))
          Icon(Icons.Filled.Lock, contentDescription = "Geschützt", tint = Gray400,
            modifier = Modifier.size(16.dp))
        }
      }
      // Example: a managed playlist with 0 channels reads "Vom Anbieter · noch nicht geladen"; a
      // user playlist with 120 channels reads "120 Einträge".
      Text(
        (if (playlist.managed) "Vom Anbieter · " else "") +
          if (playlist.channelCount > 0) "${playlist.channelCount} Einträge" else "noch nicht geladen",
        color = if (playlist.managed) Color(0xFFFF8A80) else Gray400, fontSize = 13.sp,
      )
      // The EPG marker is appended only when an EPG URL is set.
      Text(
        "Aktualisiert: ${dateTime(playlist.lastUpdated)}${if (playlist.epgUrl.isNotBlank()) "  ·  EPG" else ""}",
        color = Gray500, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
    }
    // While refreshing, the menu is not composed, so its actions are unavailable until the refresh
    // ends; tapping the card still opens the playlist.
    if (refreshing) {
      CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MsRed, strokeWidth = 2.dp)
    } else {
      Box {
        IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, null, tint = Color.White) }
        DropdownMenu(
          expanded = menuOpen, onDismissRequest = { menuOpen = false },
          containerColor = Gray700,
        ) {
          DropdownMenuItem(text = { Text("Öffnen") }, onClick = { menuOpen = false; onOpen() })
          DropdownMenuItem(text = { Text("Aktualisieren") }, onClick = { menuOpen = false; onRefresh() })
          // Managed playlists offer link viewing instead of edit and delete.
          if (playlist.managed) {
            DropdownMenuItem(text = { Text("Link anzeigen") }, onClick = { menuOpen = false; onReveal() })
          } else {
            DropdownMenuItem(text = { Text("Bearbeiten / Umbenennen") }, onClick = { menuOpen = false; onEdit() })
            DropdownMenuItem(text = { Text("Löschen") }, onClick = { menuOpen = false; onDelete() })
          }
        }
      }
    }
  }
}

/** Add / edit playlist form. */
@Composable
fun EditPlaylistScreen(playlist: Playlist?, onDone: () -> Unit) {
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // The form fields use rememberSaveable so entered text survives recreation; they start from the
  // given playlist, or empty when adding.
  var name by rememberSaveable { mutableStateOf(playlist?.name ?: "") }
  var url by rememberSaveable { mutableStateOf(playlist?.url ?: "") }
  var epg by rememberSaveable { mutableStateOf(playlist?.epgUrl ?: "") }
  var protect by rememberSaveable { mutableStateOf(playlist?.isProtected ?: false) }
  // saving and error use plain remember, so they reset when the screen is recreated.
  var saving by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  // The checks run in order and the first failure sets error and returns, so only one message
  // shows at a time.
  fun save() {
    val u = url.trim(); val e = epg.trim()
    if (name.isBlank()) { error = "Bitte einen Namen eingeben."; return }
    if (!u.startsWith("http://", true) && !u.startsWith("https://", true)) {
      error = "Die Playlist-URL muss mit http:// oder https:// beginnen."; return
    }
    // The EPG URL is optional: empty passes, otherwise it needs the same scheme rule.
    if (e.isNotEmpty() && !e.startsWith("http://", true) && !e.startsWith("https://", true)) {
      error = "Die EPG-URL muss mit http:// oder https:// beginnen."; return
    }
    // Editing keeps the playlist's id, lastUpdated and channelCount; a new playlist gets a random
    // UUID and zeros.
    val pl = Playlist(
      id = playlist?.id ?: UUID.randomUUID().toString(),
      name = name.trim(), url = u, epgUrl = e, isProtected = protect,
      lastUpdated = playlist?.lastUpdated ?: 0, channelCount = playlist?.channelCount ?: 0,
    )
    // Setting saving disables the button, which blocks a second submit while the load runs.
    error = null; saving = true
    scope.launch {
      try {
        val saved = Repo.refreshPlaylist(pl)
        // Marking a saved protected playlist as unlocked means guarded will not ask for the PIN on
        // the next action.
        if (saved.isProtected) Repo.unlockedPlaylists += saved.id
        toast(context, "Gespeichert – ${saved.channelCount} Einträge")
        // onDone runs only after success; on failure the form stays open with its input and an
        // error.
        onDone()
      } catch (ce: CancellationException) {
        throw ce
      } catch (e: Exception) {
        error = "Playlist konnte nicht geladen werden: ${e.message ?: e.javaClass.simpleName}"
      } finally {
        saving = false
      }
    }
  }

  // widthIn comes after the padding, so the padded content is capped at 760 dp wide.
  Column(
    modifier = Modifier
      .fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp)
      .widthIn(max = 760.dp),
  ) {
    ScreenHeader(title = if (playlist == null) "Playlist hinzufügen" else "Playlist bearbeiten",
      onBack = onDone)
    Spacer(Modifier.height(18.dp))

    FieldLabel("Playlist-Name")
    MsTextField(value = name, onValueChange = { name = it }, placeholder = "z. B. Wohnzimmer")

    FieldLabel("Playlist-URL (.m3u oder .m3u8)")
    MsTextField(value = url, onValueChange = { url = it },
      placeholder = "https://…/playlist.m3u", keyboard = KeyboardType.Uri)

    FieldLabel("XMLTV-EPG-URL (optional)")
    MsTextField(value = epg, onValueChange = { epg = it },
      placeholder = "https://…/epg.xml(.gz)", keyboard = KeyboardType.Uri)

    Row(Modifier.padding(top = 22.dp), verticalAlignment = Alignment.Top) {
      Checkbox(checked = protect, onCheckedChange = { protect = it },
        colors = CheckboxDefaults.colors(checkedColor = MsRed, uncheckedColor = Gray400))
      Column(Modifier.padding(start = 4.dp, top = 10.dp)) {
        Text("Playlist schützen", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Text(
          buildAnnotatedString {
            withStyle(SpanStyle(color = MsRed, fontWeight = FontWeight.Bold)) { append("HINWEIS: ") }
            append("Geschützte Playlists können nur nach Eingabe der PIN angesehen oder geändert werden.")
          },
          color = Gray400, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp),
        )
      }
    }

    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 16.dp)) }

    Row(Modifier.fillMaxWidth().padding(top = 26.dp, bottom = 24.dp), horizontalArrangement = Arrangement.End) {
      // The button shows a spinner and loading text while saving and is disabled until the save
      // finishes.
      Button(
        onClick = { save() }, enabled = !saving,
        modifier = Modifier.height(54.dp).widthIn(min = 170.dp),
        shape = RoundedCornerShape(12.dp),
      ) {
        if (saving) {
          CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
          Spacer(Modifier.width(10.dp)); Text("Lade Playlist …")
        } else Text("SPEICHERN", fontSize = 17.sp, fontWeight = FontWeight.Bold)
      }
    }
  }
}
