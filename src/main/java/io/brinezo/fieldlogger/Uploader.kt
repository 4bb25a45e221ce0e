/*
 * Sends JSON samples to an HTTP endpoint in batches and keeps unsent batches in a bounded
 * oldest-first queue for later retry. flush adds the new batch, drops the oldest past the cap,
 * then posts from the front in order. It stops at the first failure, so newer batches wait behind
 * it. post wraps each batch with device fields and tries a supplied cellular network first,
 * falling back once to default routing. postOnce treats only 2xx responses as success and turns
 * exceptions into false.
 */
package io.brinezo.fieldlogger

import android.net.Network
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Uploader(
    private val endpoint: String,
    private val deviceId: String,
    private val identity: () -> JSONObject?,
    private val cellNetwork: () -> Network? = { null },
) {
    /** Cumulative count of samples successfully POSTed. Read off-thread is fine. */
    @Volatile
    var totalSent: Int = 0
        private set

    // A batch leaves the queue only after its POST succeeds.
    private val retryQueue = ArrayDeque<JSONArray>()
    private val maxQueuedBatches = 60

    val queuedBatches: Int get() = retryQueue.size

    suspend fun flush(samples: List<JSONObject>): Boolean = withContext(Dispatchers.IO) {
        if (samples.isNotEmpty()) {
            val batch = JSONArray()
            samples.forEach { batch.put(it) }
            retryQueue.addLast(batch)
            // With 60 batches queued, appending a 61st drops the oldest one and its samples.
            while (retryQueue.size > maxQueuedBatches) retryQueue.removeFirst()
        }

        // Result is true only when the whole queue drains; an empty samples list still retries
        // queued batches.
        var allOk = true
        while (retryQueue.isNotEmpty()) {
            val batch = retryQueue.first()
            // Stopping at the first failure keeps delivery in order, so no newer batch goes out
            // ahead of an older one.
            if (!post(batch)) {
                allOk = false
                break
            }
            totalSent += batch.length()
            retryQueue.removeFirst()
        }
        allOk
    }

    private fun post(batch: JSONArray): Boolean {
        val payload = try {
            JSONObject().apply {
                put("device_id", deviceId)
                put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                // With org.json, putting a null identity removes the key, so the payload omits it.
                put("identity", identity())
                put("uploaded_at", System.currentTimeMillis())
                put("samples", batch)
            }.toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to build upload body: ${e.message}")
            return false
        }

        val bound = cellNetwork()
        if (postOnce(payload, bound)) return true
        // Without a bound network, the default-route attempt has already failed and is not
        // repeated.
        if (bound == null) return false
        // Cellular POST failed; fall back to default routing.
        Log.w(TAG, "Cellular upload failed, retrying on default network")
        return postOnce(payload, null)
    }

    private fun postOnce(payload: ByteArray, network: Network?): Boolean {
        return try {
            val url = URL(endpoint)
            val conn = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.outputStream.use { it.write(payload) }
            val code = conn.responseCode
            // The error body is read only for logging.
            if (code !in 200..299) {
                val errBody = try {
                    conn.errorStream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8), 8192).readText() }
                } catch (_: Exception) { null }
                Log.w(TAG, "Upload to $endpoint failed: HTTP $code${errBody?.let { " \u2014 $it" } ?: ""}")
            }
            conn.disconnect()
            code in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "Upload to $endpoint failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    companion object {
        private const val TAG = "FieldLoggerUploader"
    }
}
