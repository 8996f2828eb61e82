package de.talsadex.tvplayer.license

/** Vom Server gelieferte Playlist. */
data class RemotePlaylist(
    val id: Int,
    val name: String,
    val url: String,
    val epg: String,
    val pin: Boolean,
    val salt: String,
    val hash: String,
)
