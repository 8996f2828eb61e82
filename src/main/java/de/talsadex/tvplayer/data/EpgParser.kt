package de.talsadex.tvplayer.data

import android.util.Xml
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/** Liest XMLTV per Pull-Parser und behält nur Sendungen der gesuchten Kanäle (ids/names kleingeschrieben). */
object EpgParser {

    fun parse(input: InputStream, ids: Set<String>, names: Set<String>): EpgData {
        val p = Xml.newPullParser()
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        p.setInput(input, null)
        val byId = HashMap<String, ArrayList<Program>>()
        val nameToId = HashMap<String, String>()
        val matched = HashSet<String>()   // Kanal-Ids, deren display-name in names vorkommt
        var channel: String? = null
        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) when (p.name) {
                "channel" -> channel = p.getAttributeValue(null, "id")?.lowercase()
                "display-name" -> channel?.let { id ->
                    val n = text(p).trim().lowercase()
                    if (n in names) { nameToId[n] = id; matched.add(id) }
                }
                "programme" -> {
                    val id = p.getAttributeValue(null, "channel")?.lowercase().orEmpty()
                    val start = time(p.getAttributeValue(null, "start"))
                    val stop = time(p.getAttributeValue(null, "stop"))
                    if (start != null && stop != null && (id in ids || id in matched)) {
                        byId.getOrPut(id) { ArrayList() }.add(programme(p, start, stop))
                    }
                }
            } else if (ev == XmlPullParser.END_TAG && p.name == "channel") channel = null
            ev = p.next()
        }
        for (list in byId.values) list.sortBy { it.start }
        return EpgData(byId, nameToId)
    }

    /** Liest title/desc bis zum schließenden </programme>. */
    private fun programme(p: XmlPullParser, start: Long, stop: Long): Program {
        var title = ""
        var desc = ""
        val depth = p.depth
        var ev = p.next()
        while (ev != XmlPullParser.END_DOCUMENT && !(ev == XmlPullParser.END_TAG && p.depth == depth)) {
            if (ev == XmlPullParser.START_TAG) when (p.name) {
                "title" -> if (title.isEmpty()) title = text(p).trim()
                "desc" -> if (desc.isEmpty()) desc = text(p).trim()
            }
            ev = p.next()
        }
        return Program(start, stop, title, desc)
    }

    private fun text(p: XmlPullParser): String = if (p.isEmptyElementTag) "" else p.nextText() ?: ""

    /** XMLTV-Zeit "yyyyMMddHHmmss" mit optionalem " ±hhmm" (ohne Angabe UTC) in ms; null wenn ungültig. */
    private fun time(s: String?): Long? {
        val t = s?.trim() ?: return null
        if (t.length < 14 || (0 until 14).any { t[it] !in '0'..'9' }) return null
        fun n(a: Int, b: Int) = t.substring(a, b).toInt()
        val y = n(0, 4); val mo = n(4, 6); val d = n(6, 8)
        if (mo !in 1..12 || d !in 1..31) return null
        val off = t.substring(14).trim()
        val offMin = when {
            off.isEmpty() -> 0
            off.length == 5 && (off[0] == '+' || off[0] == '-') && off.substring(1).all { it in '0'..'9' } ->
                (if (off[0] == '-') -1 else 1) * (off.substring(1, 3).toInt() * 60 + off.substring(3).toInt())
            else -> return null
        }
        // Tage seit 1970-01-01 (proleptisch gregorianisch).
        val yy = if (mo <= 2) y - 1 else y
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400
        val doy = (153 * (if (mo > 2) mo - 3 else mo + 9) + 2) / 5 + d - 1
        val days = era * 146097L + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468
        val sec = days * 86400 + n(8, 10) * 3600 + n(10, 12) * 60 + n(12, 14) - offMin * 60L
        return sec * 1000
    }
}
