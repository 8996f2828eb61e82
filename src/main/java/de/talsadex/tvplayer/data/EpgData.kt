/*
 * Looks up a channel's EPG programs by tvg id, falling back to a display name mapped to an id.
 */
package de.talsadex.tvplayer.data

class EpgData(
    private val byId: Map<String, List<Program>>,   // alle Schlüssel kleingeschrieben
    private val nameToId: Map<String, String>       // Anzeigename (klein) -> Kanal-Id (EPG-Fallback über name/tvg-name)
) {
    /**
     * Tries tvgId first, then tvgName (or name if tvgName is blank), then name, all lowercased; no
     * match gives an empty list.
     */
    fun programs(c: Channel): List<Program> {
        val id = c.tvgId.lowercase()
        if (id.isNotBlank()) byId[id]?.let { return it }
        val t = c.tvgName.ifBlank { c.name }.lowercase()
        nameToId[t]?.let { byId[it]?.let { p -> return p } }
        return nameToId[c.name.lowercase()]?.let { byId[it] } ?: emptyList()
    }
    /**
     * now uses a half-open interval, so a program ending exactly at t is no longer current; next
     * returns the first match in list order.
     */
    fun now(c: Channel, t: Long): Program? = programs(c).find { t >= it.start && t < it.stop }
    fun next(c: Channel, t: Long): Program? = programs(c).find { it.start > t }
    fun upcoming(c: Channel, t: Long): List<Program> = programs(c).filter { it.stop > t }
}
