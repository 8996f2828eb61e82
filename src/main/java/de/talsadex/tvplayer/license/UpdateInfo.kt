package de.talsadex.tvplayer.license

/** Update-Hinweis. */
data class UpdateInfo(val versionCode: Long, val versionName: String, val notes: String, val url: String)
