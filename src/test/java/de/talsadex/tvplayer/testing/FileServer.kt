package de.talsadex.tvplayer.testing

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Serves [files] (path → body) over HTTP on 127.0.0.1; a body "redirect:<path>" answers 302 there. */
class FileServer(private val files: Map<String, ByteArray>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url() reads back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            val redirect = body?.toString(Charsets.UTF_8)?.takeIf { it.startsWith("redirect:") }
            when {
                // A missing path answers 404 with length -1, meaning no body.
                body == null -> ex.sendResponseHeaders(404, -1)
                redirect != null -> { ex.responseHeaders.add("Location", redirect.removePrefix("redirect:")); ex.sendResponseHeaders(302, -1) }
                else -> { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
            }
            ex.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
