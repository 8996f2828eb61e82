package de.talsadex.tvplayer.data

import android.util.Xml
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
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
        val f = SimpleDateFormat(if (t.length > 14) "yyyyMMddHHmmss Z" else "yyyyMMddHHmmss", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        f.isLenient = false
        return runCatching { f.parse(t)?.time }.getOrNull()
    }
}
