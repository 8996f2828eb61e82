/*
 * Holds one playlist entry and round-trips it through JSON with short keys, which toJson and
 * fromJson must keep in step.
 */
package de.talsadex.tvplayer.data

import org.json.JSONObject

data class Channel(
    val playlistId: String,
    val name: String,
    val url: String,
    val logo: String = "",
    val group: String = "",
    val tvgId: String = "",
    val tvgName: String = "",
    val type: ContentType = ContentType.LIVE,
    val userAgent: String = "",
    val referrer: String = ""
) {
    /**
     * Identity within a playlist: two entries with the same url in one playlist share a key, e.g.
     * "p1|stream".
     */
    val key get() = "$playlistId|$url"

    // Zusammengesetzter Schlüssel: gleicher Gruppenname in verschiedenen Playlists
    // wird als getrennte Gruppen behandelt.
    val groupKey get() = "$playlistId|$group"
    fun toJson() = JSONObject().put("p", playlistId).put("n", name).put("u", url).put("l", logo)
        .put("g", group).put("ti", tvgId).put("tn", tvgName).put("t", type.name)
        .put("ua", userAgent).put("r", referrer)

    companion object {
        // optString gives an empty string for missing keys, and a type name that valueOf rejects
        // falls back to LIVE.
        fun fromJson(o: JSONObject) = Channel(
            playlistId = o.optString("p"), name = o.optString("n"), url = o.optString("u"),
            logo = o.optString("l"), group = o.optString("g"), tvgId = o.optString("ti"),
            tvgName = o.optString("tn"), type = runCatching { ContentType.valueOf(o.optString("t")) }.getOrDefault(ContentType.LIVE),
            userAgent = o.optString("ua"), referrer = o.optString("r")
        )
    }
}
