/*
 * Downloads playlist (m3u) and EPG files over HTTP into an app-private "data" directory, parses
 * them with M3uParser and EpgParser, and keeps the parsed results in in-memory maps keyed by
 * playlist id. init must run before anything else, because prefs and dir are lateinit. The load
 * and refresh functions run on the IO dispatcher, and every access to the two cache maps is
 * guarded by the Repo monitor. syncManaged reconciles server-managed playlists with the stored
 * ones, discarding files and cache entries whenever a source URL or EPG URL changes.
 */
package de.talsadex.tvplayer.data

import android.content.Context
import de.talsadex.tvplayer.license.RemotePlaylist
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.HashMap
import java.util.HashSet
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt Playlist- und EPG-Dateien im Hintergrund und cached sie lokal.
 */
object Repo {

    /**
     * Assigned once in init; callers can read it but never replace it.
     */
    lateinit var prefs: Prefs
        private set
    private lateinit var dir: File

    private val channelCache = HashMap<String, List<Channel>>()
    private val epgCache = HashMap<String, EpgData>()

    /** Während der Laufzeit entsperrte PIN-geschützte Listen (playlistId). */
    val unlockedPlaylists = HashSet<String>()
    /** Während der Laufzeit entsperrte Gruppen. */
    val unlockedGroups = HashSet<String>()

    fun init(context: Context) {
        // Repeated calls are no-ops, so the first context's Prefs and directory stay in use.
        if (::prefs.isInitialized) return
        prefs = Prefs(context.applicationContext)
        dir = File(context.filesDir, "data").apply { mkdirs() }
    }

    private fun m3uFile(id: String) = File(dir, "pl_$id.m3u")
    private fun epgFile(id: String) = File(dir, "epg_$id.xml")

    /**
     * Reads lock on Repo because refresh and load write these maps from IO threads.
     */
    fun cachedChannels(id: String): List<Channel>? = synchronized(this) { channelCache[id] }
    fun cachedEpg(id: String): EpgData? = synchronized(this) { epgCache[id] }

    /** Lädt die m3u-Datei neu und aktualisiert Metadaten + Kanäle. */
    suspend fun refreshPlaylist(p: Playlist): Playlist = withContext(Dispatchers.IO) {
        // Downloading into a separate ".new" file keeps the last good m3u in place if the download
        // or parse fails.
        val tmp = File(dir, "pl_${p.id}.new")
        try {
            download(p.url, tmp)
        } catch (e: Exception) {
            // Managed playlists surface a friendly German message, while user playlists rethrow
            // the original exception.
            if (p.managed) throw IOException(friendlyError(e))
            throw e
        }
        val parsed = tmp.inputStream().use { M3uParser.parse(it, p.id) }
        // An empty parse is treated as a failure: the temp file is removed and the previous m3u
        // stays.
        if (parsed.channels.isEmpty()) {
            tmp.delete()
            throw IOException("Keine Einträge in der Playlist gefunden")
        }
        val target = m3uFile(p.id)
        // If the rename fails, the file is copied over the target and the temp file is then
        // removed.
        if (!tmp.renameTo(target)) { tmp.copyTo(target, overwrite = true); tmp.delete() }
        // A configured epgUrl wins, and the URL parsed from the m3u is used only when it is blank.
        val updated = p.copy(
            epgUrl = p.epgUrl.ifBlank { parsed.epgUrl },
            lastUpdated = System.currentTimeMillis(),
            channelCount = parsed.channels.size,
        )
        prefs.upsertPlaylist(updated)
        synchronized(this@Repo) {
            channelCache[p.id] = parsed.channels
            // The EPG cache is dropped so the next loadEpg parses again against the new channel
            // ids and names.
            epgCache.remove(p.id)
        }
        updated
    }

    /** Liefert Kanäle aus dem Cache oder lädt/parst die Datei bei Bedarf. */
    suspend fun loadChannels(p: Playlist): List<Channel> = withContext(Dispatchers.IO) {
        cachedChannels(p.id)?.let { return@withContext it }
        val file = m3uFile(p.id)
        if (file.exists()) {
            val parsed = file.inputStream().use { M3uParser.parse(it, p.id) }
            synchronized(this@Repo) { channelCache[p.id] = parsed.channels }
            parsed.channels
        } else {
            // With no local file, refreshPlaylist downloads the list and fills the cache, and it
            // throws on failure.
            refreshPlaylist(p)
            cachedChannels(p.id) ?: emptyList()
        }
    }

    /** Lädt EPG falls Cache älter als Refresh-Intervall und parst auf die tvg-ids und Namen der Kanäle. */
    suspend fun loadEpg(p: Playlist, channels: List<Channel>): EpgData? = withContext(Dispatchers.IO) {
        val url = p.epgUrl.trim()
        if (url.isEmpty()) return@withContext null
        cachedEpg(p.id)?.let { return@withContext it }

        val file = epgFile(p.id)
        // For example, an epgRefreshHours of 12 gives 43,200,000 ms.
        val maxAgeMs = prefs.epgRefreshHours * 3600_000L
        val stale = !file.exists() || (System.currentTimeMillis() - file.lastModified()) > maxAgeMs
        if (stale) {
            try {
                download(url, file)
            } catch (e: Exception) {
                // A failed download falls back to the existing file. Because download writes to
                // ".part" first, the old file is still intact; the error is rethrown only when no
                // file exists.
                if (!file.exists()) throw e
            }
        }
        // Ids and names are lowercased and blank ids are dropped, so EpgParser can match a channel
        // either by its tvg-id, its name or its tvg-name.
        val ids = channels.mapNotNull { it.tvgId.lowercase().ifBlank { null } }.toHashSet()
        val names = HashSet<String>()
        for (c in channels) {
            names.add(c.name.lowercase())
            if (c.tvgName.isNotBlank()) names.add(c.tvgName.lowercase())
        }
        val data = file.inputStream().buffered(1 shl 16).use { EpgParser.parse(it, ids, names) }
        synchronized(this@Repo) { epgCache[p.id] = data }
        data
    }

    /**
     * Messages starting with "Server antwortet" come from download and carry the HTTP code, so
     * they are passed through unchanged.
     */
    private fun friendlyError(e: Exception): String = when (e) {
        is UnknownHostException -> "Server der Playlist nicht erreichbar"
        is SocketTimeoutException -> "Zeitüberschreitung beim Laden der Playlist"
        else -> {
            val m = e.message ?: ""
            if (m.startsWith("Server antwortet")) m else "Playlist konnte nicht geladen werden"
        }
    }

    /**
     * Gleicht die von der Lizenz-API gemeldeten server_managed-Playlists mit dem
     * lokalen Cache ab: fehlende hinzufügen, geänderte aktualisieren, entfernte
     * inkl. ihrer lokalen Dateien loeschen.
     */
    @Synchronized
    fun syncManaged(remote: List<RemotePlaylist>) {
        val existing = prefs.playlists()
        // The "srv_" prefix maps remote ids onto the local playlist ids used for managed entries.
        val remoteById = remote.associateBy { "srv_" + it.id }

        // Entfernte Server-Listen loeschen (inkl. lokaler Playlist-/EPG-Dateien).
        existing.filter { it.managed && it.id !in remoteById.keys }.forEach { deletePlaylist(it) }

        for (rp in remote) {
            val id = "srv_" + rp.id
            val old = existing.find { it.id == id }
            // New playlists also count as changed, so the old!! calls below only run when old is
            // non-null. Example: a blank rp.epg with an unchanged URL keeps the old EPG URL, while
            // a changed URL takes rp.epg even when it is blank.
            val urlChanged = old == null || old.url != rp.url
            val newPlaylist = Playlist(
                id = id,
                name = rp.name,
                url = rp.url,
                // Bei Anpassung der Server_URL wird die EPG-URL immer neu uebernommen (auch leer).
                epgUrl = if (rp.epg.isBlank() && !urlChanged) old?.epgUrl ?: "" else rp.epg,
                isProtected = rp.pin,
                lastUpdated = if (urlChanged) 0L else old!!.lastUpdated,
                channelCount = if (urlChanged) 0 else old!!.channelCount,
                managed = true,
                lockSalt = rp.salt,
                lockHash = rp.hash,
            )
            // For new ids, the deletes find no files and only clear empty cache slots.
            if (urlChanged || old?.epgUrl != newPlaylist.epgUrl) {
                // Neue Quelle oder EPG-URL: lokale Daten werden verworfen, um den Refresh zu erzwingen.
                m3uFile(id).delete()
                epgFile(id).delete()
                synchronized(this) { channelCache.remove(id); epgCache.remove(id) }
            }
            // Prefs are written only when a field actually differs from the stored entry.
            if (old != newPlaylist) prefs.upsertPlaylist(newPlaylist)
        }
    }

    /**
     * Removes the files, both cache entries, the runtime unlock state and the stored entry for
     * this playlist.
     */
    fun deletePlaylist(p: Playlist) {
        m3uFile(p.id).delete()
        epgFile(p.id).delete()
        synchronized(this) { channelCache.remove(p.id); epgCache.remove(p.id) }
        unlockedPlaylists.remove(p.id)
        prefs.deletePlaylist(p.id)
    }

    fun clearEpgCache() {
        // Deletes every file whose name begins with "epg_", so every playlist's EPG is downloaded
        // again on its next load.
        dir.listFiles()?.filter { it.name.startsWith("epg_") }?.forEach { it.delete() }
        synchronized(this) { epgCache.clear() }
    }

    /** Download mit maximal 8 Weiterleitungen; optional gzip-entpacken; Rename mit Kopie als Rückfall. */
    @Throws(FileNotFoundException::class, MalformedURLException::class)
    internal fun download(urlStr: String, target: File) {
        // Redirects are followed by hand so that they can be counted and relative Location values
        // resolved.
        var url = URL(urlStr.trim())
        var redirects = 0
        while (true) {
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty("User-Agent", prefs.userAgent)
                setRequestProperty("Accept-Encoding", "gzip")
            }
            val code = conn.responseCode
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location")
                conn.disconnect()
                // The new URL is resolved against the current one. Eight redirects are allowed,
                // and the ninth throws.
                url = URL(url, loc ?: throw IOException("Weiterleitung ohne Ziel"))
                if (++redirects > 8) throw IOException("Zu viele Weiterleitungen")
                continue
            }
            if (code !in 200..299) {
                conn.disconnect()
                throw IOException("Server antwortet mit HTTP $code")
            }
            // Writing to ".part" first means the target is replaced only after the copy has
            // completed.
            val tmp = File(target.path + ".part")
            try {
                val stream = maybeGunzip(conn.inputStream.buffered(1 shl 16))
                stream.use { input -> tmp.outputStream().use { input.copyTo(it, 1 shl 16) } }
            } finally {
                conn.disconnect()
            }
            if (!tmp.renameTo(target)) { tmp.copyTo(target, overwrite = true); tmp.delete() }
            return
        }
    }

    /** Erkennt gzip anhand der Magic-Bytes (funktioniert auch bei .gz-URLs ohne Header). */
    private fun maybeGunzip(input: BufferedInputStream): InputStream {
        // mark(4) allows the two peeked bytes to be read and then rewound; 0x1F 0x8B is the gzip
        // header.
        input.mark(4)
        val b0 = input.read(); val b1 = input.read()
        input.reset()
        return if (b0 == 0x1F && b1 == 0x8B) GZIPInputStream(input, 1 shl 16) else input
    }
}
