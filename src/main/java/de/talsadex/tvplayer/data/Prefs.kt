/*
 * Stores playlists, favorite and recent channels, locked group keys and a few settings in one
 * private SharedPreferences file. Each list is kept as a JSON string and parsed fresh on every
 * read, so there is no in-memory cache to keep in sync. Mutators read the current list, change a
 * copy and write it back with apply. List changes then increment the shared revision counter so
 * Compose code can notice them, but the setting properties do not.
 */
package de.talsadex.tvplayer.data

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray

/** Persists everything the app remembers: playlists, favorites, recents,
 *  locks, PIN, user agent, picture sizing, EPG refresh setting. SharedPreferences backed. */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("mstv", Context.MODE_PRIVATE)

    // ----- Playlists -----

    fun playlists(): List<Playlist> {
        // Any parse failure, including a missing id in one entry, yields an empty list rather than
        // the entries that did parse.
        return try {
            val arr = JSONArray(sp.getString("playlists", "[]"))
            (0 until arr.length()).map { Playlist.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Reparses the whole stored array on every call and returns null when no playlist has that id.
     */
    fun playlist(id: String): Playlist? = playlists().firstOrNull { it.id == id }

    private fun savePlaylists(list: List<Playlist>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        sp.edit().putString("playlists", arr.toString()).apply()
        bump()
    }

    /**
     * Replaces the first playlist with the same id in place, keeping its position, or appends a
     * new one at the end.
     */
    fun upsertPlaylist(p: Playlist) {
        val list = playlists().toMutableList()
        val i = list.indexOfFirst { it.id == p.id }
        if (i >= 0) list[i] = p else list.add(p)
        savePlaylists(list)
    }

    /**
     * Cascades the delete: favorites and recents with a matching playlistId go too, as do locked
     * group keys starting with the id and a pipe, such as "p1|News" for id "p1". The revision is
     * bumped twice, once inside savePlaylists.
     */
    fun deletePlaylist(id: String) {
        savePlaylists(playlists().filterNot { it.id == id })
        saveChannels("favorites", favorites().filter { it.playlistId != id })
        saveChannels("recent", recent().filter { it.playlistId != id })
        sp.edit().putStringSet("locked", lockedGroups().filterNot { it.startsWith("$id|") }.toSet()).apply()
        bump()
    }

    // ----- Settings -----

    var pin: String
        get() = sp.getString("pin", "0000") ?: "0000"
        set(v) = sp.edit().putString("pin", v).apply()

    /** User agent string; defaults to VLC's and is user-configurable. */
    var userAgent: String
        get() = sp.getString("ua", DEFAULT_UA) ?: DEFAULT_UA
        set(v) = sp.edit().putString("ua", v).apply()

    /** Picture sizing mode. */
    var resizeMode: Int
        get() = sp.getInt("resize", 0)
        set(v) = sp.edit().putInt("resize", v).apply()

    /** EPG refresh interval in hours. */
    var epgRefreshHours: Int
        get() = sp.getInt("epgHours", 12)
        set(v) = sp.edit().putInt("epgHours", v).apply()

    // ----- Channel lists (favorites / recent) -----

    private fun channels(key: String): List<Channel> = try {
        // Shared reader for the favorites and recent keys. As with playlists, one bad entry makes
        // the whole list come back empty.
        val arr = JSONArray(sp.getString(key, "[]"))
        (0 until arr.length()).map { Channel.fromJson(arr.getJSONObject(it)) }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Writes without bumping the revision, so callers must bump themselves. deletePlaylist relies
     * on its own final bump for this.
     */
    private fun saveChannels(key: String, list: List<Channel>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        sp.edit().putString(key, arr.toString()).apply()
    }

    fun favorites(): List<Channel> = channels("favorites")

    /**
     * Removes every entry with the same key, or, if there was none, puts the channel first. The
     * result is true when the channel is now a favorite.
     */
    fun toggleFavorite(c: Channel): Boolean {
        val list = favorites().toMutableList()
        val removed = list.removeAll { it.key == c.key }
        if (!removed) list.add(0, c)
        saveChannels("favorites", list)
        bump()
        return !removed
    }

    fun recent(): List<Channel> = channels("recent")

    /**
     * Moves the channel to the front, dropping any older copy with the same key, and keeps at most
     * 40 entries, so the oldest falls off when a 41st is added.
     */
    fun addRecent(c: Channel) {
        val list = recent().filterNot { it.key == c.key }.toMutableList()
        list.add(0, c)
        saveChannels("recent", list.take(40))
        bump()
    }

    fun clearRecent() {
        saveChannels("recent", emptyList())
        bump()
    }

    // ----- Locked groups -----

    fun lockedGroups(): Set<String> = sp.getStringSet("locked", emptySet())?.toSet() ?: emptySet()

    /**
     * The key is stored as given. deletePlaylist only cleans up keys that start with the playlist
     * id followed by a pipe.
     */
    fun setGroupLocked(groupKey: String, locked: Boolean) {
        val set = lockedGroups().toMutableSet()
        if (locked) set.add(groupKey) else set.remove(groupKey)
        sp.edit().putStringSet("locked", set).apply()
        bump()
    }

    /**
     * revision lives in the companion, so it is shared by every Prefs instance, and a change
     * through one instance is seen by readers of any other.
     */
    companion object {
        /** Observable revision bump so Compose state can follow preference changes. */
        val revision: MutableIntState = mutableIntStateOf(0)

        const val DEFAULT_UA = "VLC/3.0.20 LibVLC/3.0.20"
    }
    private fun bump() { revision.intValue++ }
}
