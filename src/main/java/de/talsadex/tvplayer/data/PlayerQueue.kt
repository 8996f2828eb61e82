package de.talsadex.tvplayer.data

/** Die gerade abgespielte Kanalliste und die Position darin, für die Laufzeit der App. */
object PlayerQueue {
    var channels: List<Channel> = emptyList()
    var index: Int = 0
}
