/*
 * Fetches the server's newest-build record once and publishes it to SampleBus only when its
 * version code is higher than this build's.
 */
package io.brinezo.fieldlogger

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The newest build the server offers. */
data class LatestVersion(val versionCode: Int, val versionName: String, val url: String) {
    companion object {
        /**
         * Asks `latest-version` beside the upload endpoint and publishes it through
         * SampleBus.setUpdateAvailable when it is newer than this build, else null. A failed
         * request leaves the published value as it was.
         */
        suspend fun check(endpoint: String) = withContext(Dispatchers.IO) {
            try {
                // Resolved against the endpoint, so the last path segment is replaced:
                // .../api/samples becomes .../api/latest-version.
                val conn = URL(URL(endpoint), "latest-version").openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                // An HTTP error status makes inputStream throw, which, like a missing JSON key,
                // ends in the catch without publishing anything.
                val j = try { JSONObject(conn.inputStream.bufferedReader().readText()) } finally { conn.disconnect() }
                val latest = LatestVersion(j.getInt("version_code"), j.getString("version_name"), j.getString("url"))
                SampleBus.setUpdateAvailable(latest.takeIf { it.versionCode > BuildConfig.VERSION_CODE })
            } catch (_: Exception) {}
        }
    }
}
