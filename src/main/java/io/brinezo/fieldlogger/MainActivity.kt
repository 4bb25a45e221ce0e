/*
 * Starts the app's kiosk screen and the setup around it. On creation it asks for location,
 * phone-state and phone-number permissions, plus notifications on Android 13 and later, and asks
 * to be exempted from battery optimization before showing KioskApp. onStart and onStop report
 * foreground visibility to SampleBus.
 */
package io.brinezo.fieldlogger

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field so it exists before the activity starts. Grants and denials are
     * ignored.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { /* results are not used here */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestPerms()
        requestBatteryOptimizationExemption()

        setContent { KioskApp() }
    }

    private fun requestPerms() {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissionLauncher.launch(perms.toTypedArray())
    }

    @SuppressLint("BatteryLife")
    private fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The prompt is shown only while the app is not exempt. If no activity can handle the
        // settings intent, the failure is swallowed.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:$packageName"))
                )
            } catch (_: Exception) {}
        }
    }

    override fun onStart() {
        super.onStart()
        SampleBus.setAppVisible(true)
    }

    override fun onStop() {
        // Visibility is cleared before super.onStop, and onStart sets it after super.onStart.
        SampleBus.setAppVisible(false)
        super.onStop()
    }
}
