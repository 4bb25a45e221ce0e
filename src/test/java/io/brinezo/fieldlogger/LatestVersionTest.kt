/*
 * Calls LatestVersion.check against IngestServer and reads the process-wide SampleBus value after
 * each call.
 */
package io.brinezo.fieldlogger

import io.brinezo.fieldlogger.stubs.IngestServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LatestVersionTest {
    @Test fun newerIsOfferedSameIsNotFailureKeepsWhatWasThere() = runBlocking {
        val server = IngestServer()
        server.setLatestVersion(115, "1.15", "http://127.0.0.1/fl.apk")
        // 115 is expected to be newer than this build, so it is offered; serving the build's own
        // version code afterwards clears the offer.
        LatestVersion.check(server.endpoint)
        assertEquals(LatestVersion(115, "1.15", "http://127.0.0.1/fl.apk"), SampleBus.updateAvailable.value)
        server.setLatestVersion(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "http://127.0.0.1/fl.apk")
        LatestVersion.check(server.endpoint)
        assertNull(SampleBus.updateAvailable.value)
        val offered = LatestVersion(116, "1.16", "u").also(SampleBus::setUpdateAvailable)
        // Neither a missing record nor a closed server may change the version offered by hand just
        // before.
        server.latestVersion = null
        LatestVersion.check(server.endpoint)
        server.close()
        LatestVersion.check(server.endpoint)
        assertEquals(offered, SampleBus.updateAvailable.value)
    }
}
