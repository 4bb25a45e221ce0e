/*
 * Exercises MainActivity and its Compose screen under Robolectric. The tests cover the permission
 * and battery prompts at launch, the appVisible flag across lifecycle states, and the Start and
 * Stop intents. They also cover how sample values and the update banner are shown, the SIM picker,
 * and the permission list refreshing on resume. SampleBus and MetricHistory are process-wide, so
 * each test resets them first.
 */
package io.brinezo.fieldlogger

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.brinezo.fieldlogger.stubs.Phone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun reset() {
        SampleBus.setRunning(false)
        SampleBus.setUpdateAvailable(null)
        MetricHistory.clear()
    }

    @After fun close() = scenario.close()

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()
    /**
     * Drains every recorded activity start, so a later call sees only starts made after this one.
     */
    private fun startedActions() = generateSequence { shadowOf(app).nextStartedActivity?.action }.toList()
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    @Test fun opensAsksPermissionsPromptsBatteryExemptionAndMarksVisibility() {
        launch()
        scenario.onActivity {
            // The expected request includes POST_NOTIFICATIONS, so this test assumes API 33 or
            // later.
            assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS),
                shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        assertTrue(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in startedActions())
        assertTrue(SampleBus.appVisible.value)
        // Dropping to CREATED must clear the flag the service uses to choose the MOVING pace.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(SampleBus.appVisible.value)
    }

    @Test fun noBatteryPromptOnceExempt() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        launch()
        assertFalse(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in startedActions())
    }

    @Test fun startAndStopDriveTheLoggingService() {
        launch()
        click("Start")
        assertEquals(LoggerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // No service runs here, so running is set by hand to make the button read Stop.
        SampleBus.setRunning(true)
        click("Stop")
        assertEquals(LoggerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun showsSampleValuesAndUpdateBanner() {
        launch()
        val sample = JSONObject("""{"ts":1,"plmn":"61908","lat":8.48,"lon":-13.23,"battery_pct":80,
            "serving_time_s":12,"neighbours":2,"ping":{"google_dns":21.5,"quad9_dns":null,"server":3.2},
            "lte":{"rsrp":-95,"rsrq":-10,"rssnr":12,"pci":17,"earfcn":1300,"bands":"3","eci":256003,"enb_id":1000,"sector":3,"level":3}}""")
        SampleBus.publishSample(sample)
        MetricHistory.add(sample)
        SampleBus.setUpdateAvailable(LatestVersion(115, "1.15", "http://127.0.0.1/fieldlogger.apk"))
        // The second ping shows a dash because its value is JSON null, and the operator comes from
        // the PLMN because the sample has no friendly name.
        listOf("Network: LTE", "Operator: One Mobile (61908)", "RSRP: -95", "Node ID: 1000", "Sector: 3",
            "GPS: 8.48, -13.23", "Serving time: 12 s", "Ping Google DNS: 21.5 ms", "Ping Quad9 DNS: —",
            "Update available: 1.15").forEach(::shows)
        click("Download")
        val view = shadowOf(app).nextStartedActivity
        // ACTION_VIEW with the offered URL as its data is all that Download sends.
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1/fieldlogger.apk", view.action to view.dataString)
    }

    @Test fun simPickerSavesChoiceAndPermissionsFollowResume() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Phone.sims(Phone.Sim(1, 0, "Orange SL", "619", "01", "+23276000001"), Phone.Sim(2, 1, "One Mobile", "619", "08", null))
        launch()
        // This SIM has no number, so its row ends in a dash.
        shows("One Mobile · One Mobile (61908) · —")
        shows("Location: granted")
        shows("Phone state: denied")
        click("Orange SL · Orange SL (61901) · +23276000001")
        // Clicking the row stores subscription 1 under the key LoggerService reads.
        assertEquals(1, app.getSharedPreferences(LoggerService.PREFS, Context.MODE_PRIVATE).getInt(LoggerService.KEY_SUB_ID, -1))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Going to STARTED pauses the activity, so returning to RESUMED fires ON_RESUME and the
        // permission list is read again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        shows("Phone state: granted")
    }

    @Test fun saysSoWithoutSim() {
        launch()
        // With no SIM set up through Phone, the picker shows the empty-list text.
        shows("No SIM found")
    }
}
