/*
 * Runs a full session for reading rather than for assertions. It opens MainActivity, optionally
 * picks a SIM and starts logging, printing the screen text after each pass. It then lets the phone
 * sit still before moving it, and can save a screenshot. Finally it stops logging and prints every
 * batch the server received. Scenario.setUp prepares the server and the device before the activity
 * opens.
 */
package io.brinezo.fieldlogger

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.brinezo.fieldlogger.Scenario.advance
import io.brinezo.fieldlogger.Scenario.awaitCycle
import io.brinezo.fieldlogger.stubs.IngestServer
import io.brinezo.fieldlogger.stubs.Phone
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Starts the app as a person would, with Robolectric as its Android host, the IngestServer as its
 * backend and the Phone stand-in as its radio. Not in the Surefire suite (its name matches none of
 * the default includes). Run:
 *   mvn -q test -Dtest=Launch [-Dcycles=3] [-Dsim=<subId>] [-Drobolectric.graphicsMode=NATIVE]
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun printScreen(label: String) {
        compose.waitForIdle()
        println("=== screen: $label ===")
        // Collects Text from every node in the unmerged tree, so each label prints on its own
        // line.
        compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.forEach { println("  $it") }
    }

    private fun press(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    @Test
    fun launch() {
        val server = IngestServer()
        // The download URL is built from the part of the endpoint before "/api".
        server.setLatestVersion(115, "1.15", "${server.endpoint.substringBefore("/api")}/fieldlogger-1.15.apk")
        Scenario.setUp(server)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        printScreen("opened")
        // With -Dsim, the SIM row is found by carrier name and clicked before starting, so the
        // service reads that choice.
        System.getProperty("sim")?.toInt()?.let { sub -> press(SimTools.listSims(app).first { it.subId == sub }.carrierName) }

        press("Start")
        // Robolectric only records the intent sent by Start, so the service is built from that
        // recorded intent and run by hand.
        val service = Robolectric.buildService(LoggerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val cycles = System.getProperty("cycles")?.toInt() ?: 3
        for (n in 1..cycles) {
            // Passes after the first need time moved by one MOVING interval so that the loop's
            // delay can end.
            if (n > 1) advance(MotionTracker.Tier.MOVING.sampleIntervalMs)
            awaitCycle(n)
            printScreen("after cycle $n")
        }
        println("=== latest sample ===\n" + SampleBus.latest.value?.toString(2))

        println("=== the phone stands still for 3 minutes, then is moved ===")
        // Only the clock moves here, so the next pass sees three minutes without movement and can
        // drop to a stationary tier.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        awaitCycle(cycles + 1)
        advance(MotionTracker.Tier.MOVING.sampleIntervalMs)
        Phone.fix(8.48, -13.23)
        awaitCycle(cycles + 2)
        println("tier while still: ${SampleBus.tier.value}")
        // The printed count shows whether the motion trigger was armed when the tier dropped.
        println("significant-motion triggers fired: ${Phone.fireSignificantMotion()}; tier now: ${SampleBus.tier.value}")

        // Drawing into a bitmap needs Robolectric's native graphics mode; without it no screenshot
        // is taken.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File("target/screen.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${png.absolutePath}")
            }
        }

        press("Stop")
        // The service is destroyed only if Stop actually asked for it to stop.
        shadowOf(app).nextStoppedService?.let { service.destroy() }
        println("=== the IngestServer received ${server.received.size} batches ===")
        server.received.map(::JSONObject).forEachIndexed { i, body ->
            val samples = body.getJSONArray("samples")
            val types = (0 until samples.length()).map { samples.getJSONObject(it).optString("network_type") }
            println("batch ${i + 1}: device_id=${body.getString("device_id")} identity=${body.optJSONObject("identity")} " +
                "samples=${samples.length()} network_types=$types")
        }
        printScreen("stopped")
        scenario.close()
        server.close()
    }
}
