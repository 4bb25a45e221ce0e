/*
 * Drives one MotionTracker through a timeline of fixes and a significant-motion event, with times
 * in milliseconds, and checks the tier after each step. In this timeline an offset of about 11 m
 * counts as staying put and about 44 m counts as a move.
 */
package io.brinezo.fieldlogger

import android.location.Location
import io.brinezo.fieldlogger.MotionTracker.Tier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotionTrackerTest {
    private fun at(lat: Double) = Location("gps").apply { latitude = lat; longitude = -13.23 }

    @Test fun tiersFollowStillnessMovesAndMotion() {
        val t = MotionTracker()
        val min = 60_000L
        t.onLocation(at(8.48), 0)
        t.onLocation(at(8.4801), 3 * min - 1)   // about 11 m away, not yet 3 min
        assertEquals(Tier.MOVING, t.tier)
        // Exactly 3 minutes without a move turns MOVING into STATIONARY_1.
        t.onLocation(at(8.4801), 3 * min)
        assertEquals(Tier.STATIONARY_1, t.tier)
        t.onLocation(at(8.48), 15 * min)
        assertEquals(Tier.STATIONARY_2, t.tier)
        t.onLocation(at(8.4804), 16 * min)      // about 44 m: moving again, the grace restarts
        assertEquals(Tier.MOVING, t.tier)
        t.onLocation(at(8.4804), 19 * min)
        assertEquals(Tier.STATIONARY_1, t.tier)
        // Motion alone switches the tier back to MOVING, with no fix needed.
        t.onSignificantMotion(20 * min)
        assertEquals(Tier.MOVING, t.tier)
        t.onLocation(at(8.49), 20 * min)        // the first fix after motion is the new reference
        t.onLocation(at(8.49), 23 * min)
        assertEquals(Tier.STATIONARY_1, t.tier)
    }
}
