/*
 * Stand-in for the licence server, which can't be had here and for which no key exists. It answers
 * every action (POST ?action=check|activate) with an {"error": …} body, so the app's licence gate
 * stays closed. It listens on 127.0.0.1 only; the app is pointed at it through the setting
 * detv.license.url (see README.md).
 */
package stubs.license

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class LicenseServerStub(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The address to put into detv.license.url. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api.php"

    init {
        server.createContext("/") { ex ->
            val action = ex.requestURI.query.orEmpty().split('&')
                .firstOrNull { it.startsWith("action=") }?.substringAfter('=').orEmpty()
            val request = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
                .getOrElse { JSONObject() }
            val error = when (action) {
                "activate" -> "Lizenzcode ${request.optString("code")} ist ungültig"
                "check" -> "Gerät nicht freigeschaltet"
                else -> "Unbekannte Aktion"
            }
            val body = JSONObject().put("error", error).toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(403, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
