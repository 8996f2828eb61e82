package de.talsadex.tvplayer.data

// Inhaltstyp eines Kanals/Streams.
enum class ContentType(val label: String) { LIVE("Live TV"), MOVIE("Filme"), SERIES("Serien") }
