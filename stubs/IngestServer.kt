// Stand-in for the field logger's backend (the real server is not known here): an HTTP server on
// 127.0.0.1 that takes the uploads on POST /api/samples and answers GET /api/latest-version.
package io.brinezo.fieldlogger.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class IngestServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Bodies of the uploads answered with a 2xx status, as they came. */
    val received = CopyOnWriteArrayList<String>()

    /** Status answered to uploads; any other than 2xx makes the app keep and retry its batch. */
    @Volatile var uploadStatus = 200

    /** JSON answered on latest-version; null answers 404. */
    @Volatile var latestVersion: String? = null

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/api/samples"

    init {
        server.createContext("/api/samples") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (ex.requestMethod != "POST") return@createContext answer(ex, 405, "")
            val status = uploadStatus
            if (status in 200..299) received.add(body)
            answer(ex, status, "{}")
        }
        server.createContext("/api/latest-version") { ex ->
            val latest = latestVersion
            if (latest == null) answer(ex, 404, "") else answer(ex, 200, latest)
        }
        server.start()
    }

    fun setLatestVersion(code: Int, name: String, url: String) {
        latestVersion = """{"version_code":$code,"version_name":"$name","url":"$url"}"""
    }

    private fun answer(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    override fun close() = server.stop(0)
}
