/*
 * Checks Uploader's queue of failed batches against a local IngestServer whose upload status the
 * test switches. A flush that fails returns false and keeps its batch. A later successful flush
 * sends the queued batches oldest first, one per request, and counts them in totalSent.
 */
package io.brinezo.fieldlogger

import io.brinezo.fieldlogger.stubs.IngestServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    private val server = IngestServer()
    @After fun close() = server.close()

    private fun sample(ts: Int) = JSONObject().put("ts", ts)
    /**
     * The ts of the first sample in each body the server accepted, in arrival order.
     */
    private fun sentTs() = server.received.map { JSONObject(it).getJSONArray("samples").getJSONObject(0).getInt("ts") }

    @Test fun failedBatchesRetryInOrder() = runBlocking {
        val up = Uploader(server.endpoint, "dev-1", { JSONObject().put("sub_id", 2) })
        server.uploadStatus = 500
        assertFalse(up.flush(listOf(sample(1))))
        assertFalse(up.flush(listOf(sample(2))))
        assertEquals(2, up.queuedBatches)
        server.uploadStatus = 200
        // An empty flush still drains the queue.
        assertTrue(up.flush(emptyList()))
        assertEquals(listOf(1, 2), sentTs())
        assertEquals(0 to 2, up.queuedBatches to up.totalSent)
        assertEquals(2, JSONObject(server.received[0]).getJSONObject("identity").getInt("sub_id"))
    }

    @Test fun keepsTheNewest60BatchesAndLeavesOutNullIdentity() = runBlocking {
        val up = Uploader(server.endpoint, "dev-1", { null })
        server.uploadStatus = 503
        // 61 failed batches with room for 60, so ts 1, the oldest, is dropped.
        for (i in 1..61) up.flush(listOf(sample(i)))
        assertEquals(60, up.queuedBatches)
        server.uploadStatus = 200
        up.flush(emptyList())
        assertEquals((2..61).toList(), sentTs())
        assertFalse(JSONObject(server.received[0]).has("identity"))
    }
}
