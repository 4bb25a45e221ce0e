/*
 * Produces a JSON latency report for two DNS resolvers and the endpoint's host, with the three
 * measurements run concurrently on the IO dispatcher. Each measurement first tries one shell ping
 * bound to the interface that cellIface returns, then a timed socket connect bound to the network
 * that cellNetwork returns. Both suppliers are read again on every call. A target whose
 * measurement fails, or a server whose host cannot be parsed, is written as JSON null.
 */
package io.brinezo.fieldlogger

import android.net.Network
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Measures latency to three independent targets in parallel:
 *
 *   google_dns / quad9_dns -> public DNS resolvers (TCP fallback on port 53).
 *   server                 -> the host of the configured endpoint.
 *
 * ICMP first (via shell ping), TCP-connect fallback for environments where ICMP is throttled.
 */
class PingRunner(
    endpoint: String,
    private val cellNetwork: () -> Network?,
    private val cellIface: () -> String?,
    private val googleDns: String = GOOGLE_DNS,
    private val quad9Dns: String = QUAD9_DNS,
) {
    /**
     * A malformed endpoint leaves this null, so pingAll skips the server target entirely.
     */
    private val serverHost: String? = try { URL(endpoint).host } catch (_: Exception) { null }
    private val serverPort: Int = try {
        val u = URL(endpoint)
        if (u.port != -1) u.port else u.defaultPort
    } catch (_: Exception) { 80 }

    suspend fun pingAll(): JSONObject = coroutineScope {
        val g = async { measure(googleDns, 53) }
        val q = async { measure(quad9Dns, 53) }
        val s = async { serverHost?.let { measure(it, serverPort) } }
        JSONObject().apply {
            put("google_dns", g.await() ?: JSONObject.NULL)
            put("quad9_dns", q.await() ?: JSONObject.NULL)
            put("server", s.await() ?: JSONObject.NULL)
            // cellNetwork is read again here, after the measurements finish, so the label reflects
            // the network at report time.
            put("transport", if (cellNetwork() != null) "cellular" else "default")
        }
    }

    internal suspend fun measure(host: String, tcpFallbackPort: Int): Double? =
        withContext(Dispatchers.IO) {
            icmpPing(host) ?: tcpPing(host, tcpFallbackPort)
        }

    private fun icmpPing(host: String): Double? = try {
        // Sends one echo and waits up to 2 seconds for it. Output containing "time=23.4 ms" yields
        // 23.4, and no match yields null, which sends measure to the TCP fallback.
        val cmd = mutableListOf("/system/bin/ping", "-c", "1", "-W", "2")
        cellIface()?.let { cmd.addAll(listOf("-I", it)) }
        cmd.add(host)
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        Regex("time=([0-9.]+)\\s*ms").find(out)?.groupValues?.get(1)?.toDoubleOrNull()
    } catch (_: Exception) { null }

    private fun tcpPing(host: String, port: Int): Double? = try {
        Socket().use { s ->
            cellNetwork()?.bindSocket(s)
            val t0 = System.nanoTime()
            // The connect times out after 2000 ms, and any exception gives null. Elapsed
            // nanoseconds divided by 1e6 give milliseconds, so 15,000,000 ns becomes 15.0.
            s.connect(InetSocketAddress(host, port), 2000)
            (System.nanoTime() - t0) / 1e6
        }
    } catch (_: Exception) { null }

    companion object {
        const val GOOGLE_DNS = "8.8.8.8"
        const val QUAD9_DNS = "9.9.9.9"
    }
}
