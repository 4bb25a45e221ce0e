package io.brinezo.fieldlogger

import android.location.Location

/**
 * Adaptive duty-cycle state machine: moving -> stationary (tier 1/2).
 *
 * Fed location fixes and significant-motion events. A fix farther than
 * STATIONARY_RADIUS_M from the reference location, or any significant motion,
 * resets the reference and restarts the grace timer, so the tracker never snaps
 * straight back to a stationary tier after movement.
 */
class MotionTracker {

    enum class Tier(val sampleIntervalMs: Long, val pushIntervalMs: Long) {
        MOVING(5_000L, 60_000L),
        STATIONARY_1(30_000L, 60_000L),
        STATIONARY_2(60_000L, 120_000L),
    }

    /**
     * Marked volatile so readers on other threads see the latest tier.
     */
    @Volatile
    var tier: Tier = Tier.MOVING
        private set

    private var referenceLocation: Location? = null
    private var stationarySince: Long = 0L

    companion object {
        const val STATIONARY_RADIUS_M = 30f
        const val TIER1_GRACE_MS = 3 * 60_000L // 3 min stationary
        const val TIER2_GRACE_MS = 15 * 60_000L // 15 min stationary
    }

    fun onLocation(loc: Location?, now: Long = System.currentTimeMillis()) {
        if (loc == null) return
        val ref = referenceLocation
        // The first fix only sets the reference, and moving more than 30 m restarts the grace
        // period.
        if (ref == null || loc.distanceTo(ref) > STATIONARY_RADIUS_M) {
            referenceLocation = loc
            stationarySince = now
            tier = Tier.MOVING
            return
        }
        // Example: the same spot for 4 minutes gives STATIONARY_1, and for 16 minutes gives
        // STATIONARY_2.
        val stationaryMs = now - stationarySince
        tier = when {
            stationaryMs >= TIER2_GRACE_MS -> Tier.STATIONARY_2
            stationaryMs >= TIER1_GRACE_MS -> Tier.STATIONARY_1
            else -> Tier.MOVING
        }
    }

    fun onSignificantMotion(now: Long = System.currentTimeMillis()) {
        // Clearing the reference makes the next fix the new reference.
        referenceLocation = null
        stationarySince = now
        tier = Tier.MOVING
    }
}
