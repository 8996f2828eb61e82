/*
 * Holds one playlist's stored settings and converts it to and from a JSONObject. Prefs keeps all
 * playlists as one JSON array string built from these objects.
 */
package de.talsadex.tvplayer.data

import org.json.JSONObject

data class Playlist(
    val id: String,
    val name: String,
    val url: String,
    val epgUrl: String = "",
    val isProtected: Boolean = false,
    val lastUpdated: Long = 0,
    val channelCount: Int = 0,
    val managed: Boolean = false,
    val lockSalt: String = "",
    val lockHash: String = "",
) {
    /**
     * isProtected is written under the key "protected", not under its property name, and fromJson
     * reads the same key, so both must change together.
     */
    fun toJson() = JSONObject()
        .put("id", id).put("name", name).put("url", url).put("epgUrl", epgUrl)
        .put("protected", isProtected).put("lastUpdated", lastUpdated)
        .put("channelCount", channelCount).put("managed", managed)
        .put("lockSalt", lockSalt).put("lockHash", lockHash)

    companion object {
        // Only id is required, because getString throws when it is missing. That makes
        // Prefs.playlists return an empty list for the whole array. Every other field falls back
        // to an empty string, false or 0.
        fun fromJson(o: JSONObject) = Playlist(
            id = o.getString("id"),
            name = o.optString("name"),
            url = o.optString("url"),
            epgUrl = o.optString("epgUrl"),
            isProtected = o.optBoolean("protected", false),
            lastUpdated = o.optLong("lastUpdated", 0),
            channelCount = o.optInt("channelCount", 0),
            managed = o.optBoolean("managed", false),
            lockSalt = o.optString("lockSalt"),
            lockHash = o.optString("lockHash"),
        )
    }
}
