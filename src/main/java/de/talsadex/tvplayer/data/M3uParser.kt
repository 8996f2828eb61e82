package de.talsadex.tvplayer.data

import java.io.InputStream

/** Liest eine erweiterte M3U-Playlist (#EXTM3U, #EXTINF, #EXTGRP, #EXTVLCOPT) zeilenweise. */
object M3uParser {

    data class Result(val channels: List<Channel>, val epgUrl: String)

    // key="value"; Werte dürfen Kommas und Leerzeichen enthalten.
    private val attrRe = Regex("""([\w-]+)\s*=\s*"([^"]*)"""")

    fun parse(input: InputStream, playlistId: String): Result {
        val channels = ArrayList<Channel>()
        var epgUrl = ""
        // Zustand des aktuellen Eintrags, wird nach jeder URL zurückgesetzt.
        var info = ""
        var extGrp = ""
        var ua = ""
        var ref = ""
        val reader = input.bufferedReader(Charsets.UTF_8)
        while (true) {
            val line = (reader.readLine() ?: break).trimStart('\uFEFF').trim()
            when {
                line.isEmpty() -> {}
                line.startsWith("#EXTM3U", true) -> if (epgUrl.isEmpty()) {
                    val a = attrs(line)
                    epgUrl = (a["url-tvg"]?.ifBlank { null } ?: a["x-tvg-url"]).orEmpty()
                }
                // Ein #EXTINF ohne URL wird vom nächsten überschrieben, also verworfen.
                line.startsWith("#EXTINF", true) -> info = line
                line.startsWith("#EXTGRP:", true) -> extGrp = line.substringAfter(':').trim()
                line.startsWith("#EXTVLCOPT:", true) -> {
                    val opt = line.substringAfter(':').trim()
                    when {
                        opt.startsWith("http-user-agent=", true) -> ua = opt.substringAfter('=').trim()
                        opt.startsWith("http-referrer=", true) -> ref = opt.substringAfter('=').trim()
                    }
                }
                line.startsWith("#") -> {}
                else -> {
                    channels.add(channel(playlistId, info, line, extGrp, ua, ref))
                    info = ""; extGrp = ""; ua = ""; ref = ""
                }
            }
        }
        return Result(channels, epgUrl)
    }

    private fun channel(playlistId: String, info: String, url: String, extGrp: String, ua: String, ref: String): Channel {
        // Der Name ist der ganze Text nach dem ersten Komma außerhalb von Anführungszeichen, Kommas darin eingeschlossen.
        var comma = -1
        var quoted = false
        for (i in info.indices) when (info[i]) {
            '"' -> quoted = !quoted
            ',' -> if (!quoted && comma < 0) comma = i
        }
        val a = attrs(if (comma >= 0) info.substring(0, comma) else info)
        val tvgName = a["tvg-name"].orEmpty()
        val name = (if (comma >= 0) info.substring(comma + 1).trim() else "").ifBlank { tvgName }.ifBlank { url }
        val u = url.lowercase()
        return Channel(
            playlistId = playlistId, name = name, url = url, logo = a["tvg-logo"].orEmpty(),
            group = a["group-title"].orEmpty().ifBlank { extGrp }, tvgId = a["tvg-id"].orEmpty(), tvgName = tvgName,
            type = when {
                "/movie/" in u -> ContentType.MOVIE
                "/series/" in u -> ContentType.SERIES
                else -> ContentType.LIVE
            },
            userAgent = ua, referrer = ref
        )
    }

    private fun attrs(s: String): Map<String, String> =
        attrRe.findAll(s).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
}
