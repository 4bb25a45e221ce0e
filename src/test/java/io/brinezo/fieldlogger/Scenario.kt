/*
 * Builds the shared test world on Robolectric. It grants the location and phone permissions and
 * points the logger's preferences at a local IngestServer, with both DNS targets on 127.0.0.1. It
 * then fills the Phone stub with two SIMs, their cells, a motion sensor and a GPS fix, and resets
 * the SampleBus flags. runUntil and awaitCycle then step the paused main looper while other
 * threads do the work.
 */
package io.brinezo.fieldlogger

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.CellInfo
import androidx.test.core.app.ApplicationProvider
import io.brinezo.fieldlogger.stubs.IngestServer
import io.brinezo.fieldlogger.stubs.Phone
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The field the tests and the launch run in: two SIMs near Freetown, the server on this machine. */
object Scenario {
    /**
     * One Mobile is sub 2 in slot 1 with no number, and Orange is sub 1 in slot 0.
     */
    const val ONE_MOBILE_SUB = 2
    const val ORANGE_SUB = 1
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    fun setUp(server: IngestServer) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        // commit, unlike apply, writes before it returns, so the values are in place as soon as
        // setUp ends.
        app.getSharedPreferences(LoggerService.PREFS, Context.MODE_PRIVATE).edit()
            .putString(LoggerService.KEY_ENDPOINT, server.endpoint)
            .putString(LoggerService.KEY_GOOGLE_DNS, "127.0.0.1")
            .putString(LoggerService.KEY_QUAD9_DNS, "127.0.0.1").commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "field-phone-1")
        Phone.sims(
            Phone.Sim(ORANGE_SUB, 0, "Orange SL", "619", "01", "+23276000001"),
            Phone.Sim(ONE_MOBILE_SUB, 1, "One Mobile", "619", "08", null),
        )
        // Two more One Mobile LTE cells on the same EARFCN, unregistered and with no connection,
        // seen beside the serving LTE and NR cells.
        val neighbours = listOf(
            Phone.lte("619", "08", 256_010, 41, 1300, -108, -14, 20, registered = false, status = CellInfo.CONNECTION_NONE),
            Phone.lte("619", "08", 256_011, 42, 1300, -112, -16, 10, registered = false, status = CellInfo.CONNECTION_NONE),
        )
        Phone.radio(ONE_MOBILE_SUB, "61908", "One Mobile", listOf(
            Phone.lte("619", "08", 256_003, 17, 1300, -95, -10, 12),
            Phone.nr("619", "08", 81_923L, 301, 632_628, -88, -11, 18),
        ) + neighbours)
        Phone.radio(ORANGE_SUB, "61901", "Orange SL", listOf(Phone.wcdma("619", "01", 0x00120034, 210, 10_700, -80, -6)))
        Phone.addMotionSensor()
        Phone.fix(8.48, -13.23)
        SampleBus.setAppVisible(false)
        SampleBus.setTier(MotionTracker.Tier.MOVING)
        SampleBus.setUpdateAvailable(null)
    }

    /** Idles the paused main looper until [done], while the service's work runs on other threads. */
    fun runUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        var waited = 0L
        while (!done()) {
            // The timeout counts only the 10 ms sleeps, not the time spent in done() or idle().
            check(waited < timeoutMs) { "timed out" }
            waited += 10
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits until cycle [n] has ended and the loop waits at least one MOVING interval for the next one. */
    fun awaitCycle(n: Int) = runUntil {
        // Cycle n counts as done once n points exist and the looper's latest scheduled task lies
        // at least one MOVING interval past now, so the loop is already waiting.
        MetricHistory.points.value.size >= n && shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() >=
            SystemClock.uptimeMillis() + MotionTracker.Tier.MOVING.sampleIntervalMs
    }

    /** Lets [ms] of the loop's waiting pass on the main looper's clock. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
