/*
 * Runs LoggerService directly under Robolectric, with Scenario.setUp preparing the server and the
 * device. The tests check one pass end to end, failed uploads, pacing by tier and app visibility,
 * and the saved SIM choice. awaitCycle(n) waits for the nth pass before each check.
 */
package io.brinezo.fieldlogger

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.brinezo.fieldlogger.Scenario.advance
import io.brinezo.fieldlogger.Scenario.awaitCycle
import io.brinezo.fieldlogger.stubs.IngestServer
import io.brinezo.fieldlogger.stubs.Phone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoggerServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = IngestServer()
    private val service = Robolectric.buildService(LoggerService::class.java)

    @Before fun setUp() = Scenario.setUp(server)
    /**
     * destroy cancels the loop and unregisters the network callback, so nothing carries into the
     * next test.
     */
    @After fun tearDown() { service.destroy(); server.close() }

    @Test fun oneCycleSamplesPingsPublishesAndUploads() {
        service.create().startCommand(0, 1)
        awaitCycle(1)
        val s = SampleBus.latest.value!!
        assertEquals("NR", s.getString("network_type"))
        assertEquals(1300, s.getJSONObject("lte").getInt("earfcn"))
        assertEquals(8.48, s.getDouble("lat"), 1e-9)
        // The primary SIM reports NR and the secondary, under sim2, reports 3G.
        assertEquals("3G", s.getJSONObject("sim2").getString("network_type"))
        assertTrue(s.getJSONObject("ping").keySet().containsAll(listOf("google_dns", "quad9_dns", "server")))
        assertEquals(1, MetricHistory.points.value.size)
        val body = JSONObject(server.received.single())
        assertEquals(Scenario.ONE_MOBILE_SUB, body.getJSONObject("identity").getInt("sub_id"))
        assertEquals(1, body.getJSONArray("samples").length())
        // One pass means exactly one push, since the first sample is always pushed.
        assertEquals(listOf("field-phone-1", "Logging: 1 samples sent"), listOf(body.getString("device_id"), SampleBus.status.value))
    }

    @Test fun failedPushStaysPendingAndGoesOutInOrder() {
        server.uploadStatus = 500
        service.create().startCommand(0, 1)
        awaitCycle(1)
        // The failed batch stays queued. Advancing by a MOVING push interval makes the next pass
        // send it, and timestamps arriving in history order show that the older batch went first.
        assertEquals(1, SampleBus.pendingBatches.value)
        assertTrue(SampleBus.status.value.endsWith("last push failed"))
        server.uploadStatus = 200
        ShadowSystemClock.advanceBy(Duration.ofMillis(MotionTracker.Tier.MOVING.pushIntervalMs))
        awaitCycle(2)
        val ts = server.received.map { JSONObject(it).getJSONArray("samples").getJSONObject(0).getLong("ts") }
        assertEquals(MetricHistory.points.value.map { it.ts }, ts)
        assertEquals(0, SampleBus.pendingBatches.value)
        assertEquals("Logging: 2 samples sent", SampleBus.status.value)
    }

    @Test fun intervalFollowsTierAndVisibility() {
        service.create().startCommand(0, 1)
        awaitCycle(1)
        // After 4_999 ms there is still one point; the last millisecond completes the 5 s MOVING
        // wait.
        advance(4_999); assertEquals(1, MetricHistory.points.value.size)
        advance(1); awaitCycle(2)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3)) // standing still: the clock moves, the loop waits
        awaitCycle(3)
        assertEquals(MotionTracker.Tier.STATIONARY_1, SampleBus.tier.value)
        // STATIONARY_1 waits longer: 29 s still gives no new point, and one more second releases
        // the pass.
        advance(29_000); assertEquals(3, MetricHistory.points.value.size)
        advance(1_000)
        // Visibility switches the wait to the MOVING pace, so pass 5 runs 5 s later even though
        // the tier stays STATIONARY_1 at an unchanged position.
        SampleBus.setAppVisible(true)
        Phone.fix(8.48, -13.23)
        awaitCycle(4)
        advance(5_000)
        Phone.fix(8.48, -13.23)
        awaitCycle(5)
        assertEquals(MotionTracker.Tier.STATIONARY_1, SampleBus.tier.value)
        // Exactly one armed trigger fires, and it raises the tier to MOVING.
        assertEquals(1, Phone.fireSignificantMotion())
        assertEquals(MotionTracker.Tier.MOVING, SampleBus.tier.value)
    }

    @Test fun savedSimWinsAndTheOtherIsSim2() {
        app.getSharedPreferences(LoggerService.PREFS, Context.MODE_PRIVATE).edit()
            .putInt(LoggerService.KEY_SUB_ID, Scenario.ORANGE_SUB).commit()
        service.create().startCommand(0, 1)
        awaitCycle(1)
        // With that subscription saved, the 3G SIM becomes primary and the other SIM moves to
        // sim2.
        assertEquals("3G", SampleBus.latest.value!!.getString("network_type"))
        assertEquals("One Mobile", SampleBus.latest.value!!.getJSONObject("sim2").getString("operator"))
        assertEquals(Scenario.ORANGE_SUB, JSONObject(server.received.single()).getJSONObject("identity").getInt("sub_id"))
    }
}
