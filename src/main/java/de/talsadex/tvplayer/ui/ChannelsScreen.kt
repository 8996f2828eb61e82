package de.talsadex.tvplayer.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.talsadex.tvplayer.PlayerActivity
import de.talsadex.tvplayer.data.Channel
import de.talsadex.tvplayer.data.ContentType
import de.talsadex.tvplayer.data.PlayerQueue
import de.talsadex.tvplayer.data.Playlist
import de.talsadex.tvplayer.data.Prefs
import de.talsadex.tvplayer.data.Program
import de.talsadex.tvplayer.data.Repo
import kotlin.coroutines.cancellation.CancellationException

private const val ALL = "\u0000all"
private const val FAV = "\u0000fav"

@Composable
fun ChannelsScreen(playlist: Playlist, wide: Boolean, onBack: () -> Unit) {
  val ctx = LocalContext.current
  var channels by remember { mutableStateOf<List<Channel>?>(null) }
  var error by remember { mutableStateOf<String?>(null) }
  val epgTick = remember { mutableIntStateOf(0) }
  val group = remember { mutableStateOf(ALL) }
  var type by remember { mutableStateOf(ContentType.LIVE) }
  val unlockTick = remember { mutableIntStateOf(0) }
  val pinFor = remember { mutableStateOf<(() -> Unit)?>(null) }
  val reload = remember { mutableIntStateOf(0) }
  val refreshing = remember { mutableStateOf(false) }
  val searchOpen = remember { mutableStateOf(false) }
  val query = remember { mutableStateOf("") }

  LaunchedEffect(reload.intValue) {
    var pl = playlist
    val list = try {
      // A first download takes the EPG url from the header; the saved copy holds it.
      if (reload.intValue == 0) Repo.loadChannels(pl).also { pl = Repo.prefs.playlist(pl.id) ?: pl }
      else {
        refreshing.value = true
        // refreshPlaylist fills the cache, so loadChannels returns the new list.
        pl = Repo.refreshPlaylist(pl)
        Repo.loadChannels(pl)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      error = "Laden fehlgeschlagen: ${e.message}"
      null
    } finally {
      refreshing.value = false
    }
    if (list == null) return@LaunchedEffect
    error = null
    channels = list
    // EPG in the background; the bump makes the rows re-read Repo.cachedEpg.
    if (runCatching { Repo.loadEpg(pl, list) }.getOrNull() != null) epgTick.intValue++
  }

  Column(Modifier.fillMaxSize().padding(14.dp)) {
    ScreenHeader(playlist.name, onBack) { ChannelsHeaderActions(searchOpen, query, refreshing, reload)(this) }
    if (searchOpen.value) {
      MsTextField(
          query.value, { query.value = it }, placeholder = "Suchen …",
          modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
      )
    }
    val all = channels
    val err = error
    if (all == null) {
      if (err != null) EmptyState("Fehler", err)
      else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = MsRed) }
    } else {
      err?.let { Text(it, fontSize = 12.sp, color = MsRed, modifier = Modifier.padding(top = 8.dp)) }

      val types = remember(all) { ContentType.entries.filter { t -> all.any { it.type == t } } }
      val t = if (type in types) type else types.firstOrNull() ?: ContentType.LIVE
      if (types.size > 1) {
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          types.forEach { x -> PillChip(x.label, x == t) { type = x; group.value = ALL } }
        }
      }
      val ofType = remember(all, t) { all.filter { it.type == t } }
      val groupMap = remember(ofType) { LinkedHashMap(ofType.groupBy { it.group }) }
      val keys = remember(groupMap) { groupMap.keys.toList() }
      val locked = remember(Prefs.revision.intValue) { Repo.prefs.lockedGroups() }
      val favKeys = remember(Prefs.revision.intValue) { Repo.prefs.favorites().map { it.key }.toHashSet() }
      val tick = unlockTick.intValue
      val q = query.value.trim()
      val g = group.value
      val visible = remember(groupMap, g, locked, tick, favKeys, q) {
        val open = ofType.filter { it.groupKey !in locked || it.groupKey in Repo.unlockedGroups }
        val base = when (g) {
          ALL -> open
          FAV -> open.filter { it.key in favKeys }
          // A chosen group was unlocked to be chosen.
          else -> groupMap[g].orEmpty()
        }
        if (q.isEmpty()) base else base.filter { it.name.contains(q, ignoreCase = true) }
      }
      // Read so the rows recompose once the EPG has loaded.
      epgTick.intValue
      val now = System.currentTimeMillis()

      val list: @Composable (Modifier) -> Unit = { mod ->
        if (visible.isEmpty()) {
          Box(mod) { EmptyState("Keine Sender", "In dieser Auswahl gibt es keine Einträge.") }
        } else {
          LazyColumn(mod) {
            items(
                visible.size,
                key = ChannelItemKey({ i, c -> "$i|${c.key}" }, visible),
                contentType = ChannelItemContentType(visible)
            ) { ChannelItemContent(visible, now, favKeys, wide, ctx, visible)(this, it) }
          }
        }
      }
      if (wide) {
        Row(Modifier.fillMaxSize().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          LazyColumn(Modifier.width(260.dp).fillMaxHeight()) {
            ChannelsLazyContent(groupMap, ofType, playlist, locked, group, unlockTick, pinFor, ctx)(this)
          }
          list(Modifier.weight(1f).fillMaxHeight())
        }
      } else {
        LazyRow(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          item { ChannelsAllPillItem(playlist, locked, group, unlockTick, pinFor)(this) }
          items(keys.size) { ChannelPillItem(keys, locked, playlist, group, ctx, unlockTick, pinFor)(this, it) }
        }
        list(Modifier.fillMaxSize())
      }
    }
  }

  pinFor.value?.let { action ->
    PinDialog(onDismiss = { pinFor.value = null }, onConfirm = { pinFor.value = null; action() })
  }
}

/** Group list of the wide layout: "Alle", favourites, then every group of the current type. */
internal fun channelsListContent(
    groupMap: LinkedHashMap<String, List<Channel>>,
    channels: List<Channel>,
    playlist: Playlist,
    locked: Set<String>,
    group: MutableState<String>,
    unlockTick: MutableIntState,
    pinFor: MutableState<(() -> Unit)?>,
    context: Context,
    scope: LazyListScope
) {
  val keys = groupMap.keys.toList()
  val groupCounts = LinkedHashMap<String, Int>().apply { groupMap.forEach { (k, v) -> put(k, v.size) } }
  scope.item { ChannelsAllGroupItem(channels, playlist, locked, group, unlockTick, pinFor)(this) }
  scope.item { ChannelsFavoritesGroupItem(playlist, locked, group, unlockTick, pinFor)(this) }
  scope.items(keys.size, key = { keys[it] }) {
    ChannelGroupItem(keys, groupCounts, locked, playlist, group, context, unlockTick, pinFor)(this, it)
  }
}

/** Selects group g; a locked group that is not unlocked yet asks for the PIN first. */
internal fun selectGroup(
    playlist: Playlist,
    locked: Set<String>,
    unlockTick: MutableIntState,
    group: MutableState<String>,
    pinFor: MutableState<(() -> Unit)?>,
    g: String
) {
  val key = "${playlist.id}|$g"
  if (key in locked && key !in Repo.unlockedGroups) {
    pinFor.value = { Repo.unlockedGroups += key; unlockTick.intValue++; group.value = g }
  } else {
    group.value = g
  }
}

/** Locks or unlocks group g after the PIN was entered. */
internal fun toggleLock(
    playlist: Playlist,
    locked: Set<String>,
    ctx: Context,
    unlockTick: MutableIntState,
    group: MutableState<String>,
    pinFor: MutableState<(() -> Unit)?>,
    g: String
) {
  pinFor.value = {
    val key = "${playlist.id}|$g"
    val nowLocked = key !in locked
    Repo.prefs.setGroupLocked(key, nowLocked)
    if (nowLocked) {
      Repo.unlockedGroups -= key
      if (group.value == g) group.value = ALL
    }
    unlockTick.intValue++
    toast(ctx, if (nowLocked) "Kategorie „$g“ gesperrt" else "Kategorie „$g“ entsperrt")
  }
}

internal val searchToggleIcon: @Composable () -> Unit = {
  Icon(Icons.Filled.Search, contentDescription = "Suchen", tint = Color.White)
}

@Composable
fun ChannelRow(
    ch: Channel,
    prog: Program?,
    now: Long,
    isFav: Boolean,
    wide: Boolean,
    onTap: () -> Unit,
    onFav: () -> Unit
) {
  Row(
      Modifier.fillMaxWidth()
          .tvClickable(onLongClick = onFav, onClick = onTap)
          .padding(horizontal = 10.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(14.dp)
  ) {
    Box(
        Modifier.width(if (wide) 96.dp else 72.dp).aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(8.dp))
            .background(Gray800)
    ) {
      LogoImage(ch.logo, Modifier.fillMaxSize().padding(6.dp), ContentScale.Fit)
    }
    Column(Modifier.weight(1f)) {
      Text(ch.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White,
          maxLines = 1, overflow = TextOverflow.Ellipsis)
      Text(ch.group, fontSize = 12.sp, color = Gray500, maxLines = 1, overflow = TextOverflow.Ellipsis)
      if (prog != null) {
        Text("${hm(prog.start)}–${hm(prog.stop)}  ${prog.title}", fontSize = 13.sp, color = Gray400,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        val span = (prog.stop - prog.start).coerceAtLeast(1L)
        LinearProgressIndicator(
            progress = { ((now - prog.start).toFloat() / span).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(3.dp),
            color = MsRed,
            trackColor = Gray800
        )
      }
    }
    IconButton(onClick = onFav) {
      Icon(Icons.Filled.Star, contentDescription = "Favorit", tint = if (isFav) MsRed else Gray500)
    }
  }
  HorizontalDivider(color = Gray800, thickness = 1.dp)
}

/** Hands the list to the player and opens it at index. */
fun startPlayback(context: Context, list: List<Channel>, index: Int) {
  PlayerQueue.channels = list
  PlayerQueue.index = index
  val intent = Intent(context, PlayerActivity::class.java)
  if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  context.startActivity(intent)
}

fun openChannel(ctx: Context, channel: Channel, playlist: Playlist?, list: List<Channel>) {
  if (playlist == null) {
    toast(ctx, "Die Playlist dieses Senders gibt es nicht mehr")
  } else {
    startPlayback(ctx, list, list.indexOfFirst { it.key == channel.key }.coerceAtLeast(0))
  }
}
