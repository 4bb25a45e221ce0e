package io.brinezo.fieldlogger

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener

/**
 * Wraps TYPE_SIGNIFICANT_MOTION, a one-shot trigger sensor that cancels itself
 * after firing, so it must be re-armed after every trigger.
 *
 * Not every device has it; isAvailable() reports whether arming is possible.
 */
class MotionSensor(context: Context, private val onMotion: () -> Unit) {

    /**
     * A failed cast gives null instead of throwing, so every later call quietly does nothing.
     */
    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor: Sensor? =
        sensorManager?.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)

    // SensorManager.requestTriggerSensor requires a TriggerEventListener.
    private val listener = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent) {
            // The system cancels the trigger before this runs, so no further motion is reported
            // until arm() is called again.
            onMotion()
        }
    }

    fun isAvailable(): Boolean = sensor != null

    /** Arm the one-shot trigger. Must be called again after each onTrigger(). */
    fun arm() {
        // Without the sensor, arming does nothing and no motion is ever reported.
        val s = sensor ?: return
        try {
            sensorManager?.requestTriggerSensor(listener, s)
        } catch (_: Exception) {
            // Not fatal.
        }
    }

    /** Cancel a pending significant-motion trigger. */
    fun disarm() {
        val s = sensor ?: return
        try {
            sensorManager?.cancelTriggerSensor(listener, s)
        } catch (_: Exception) {
        }
    }
}
