/*
 * Runs PingRunner against a local IngestServer: a TCP connect to its open port yields a time, a
 * port freed after ServerSocket(0) closes yields null, and pingAll reports the server entry as a
 * Double.
 */
package io.brinezo.fieldlogger

import io.brinezo.fieldlogger.stubs.IngestServer
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class PingRunnerTest {
    @Test fun tcpFallbackMeasuresAnOpenPortAndNotAClosedOne() = runBlocking {
        IngestServer().use { server ->
            val runner = PingRunner(server.endpoint, { null }, { null }, "127.0.0.1", "127.0.0.1")
            assertNotNull(runner.measure("127.0.0.1", URL(server.endpoint).port))
            val closed = ServerSocket(0).use { it.localPort }
            assertNull(runner.measure("127.0.0.1", closed))
            assertNotNull(runner.pingAll().get("server") as? Double)
        }
    }
}
