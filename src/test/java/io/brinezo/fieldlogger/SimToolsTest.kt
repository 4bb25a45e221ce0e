/*
 * Checks how SimTools chooses the primary and secondary SIM, with Robolectric's default data
 * subscription set for each case.
 */
package io.brinezo.fieldlogger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class SimToolsTest {
    private val orange = SimOption(1, 0, "Orange SL", "61901", null)
    private val africell = SimOption(3, 1, "Africell SL", "61905", null)
    private val oneMobile = SimOption(2, 1, "ONE MOBILE", "", null)

    @Test fun primaryIsOneMobileElseDefaultDataElseFirst() {
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
        // One Mobile wins over Orange even though Orange is the default data SIM. Here it is
        // matched with an empty fourth field and an upper-case name.
        assertEquals(oneMobile, SimTools.pickPrimarySim(listOf(orange, oneMobile)))
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3)
        assertEquals(africell, SimTools.pickPrimarySim(listOf(orange, africell)))
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(9)
        // A default data id that matches no option falls back to the first option in list order.
        assertEquals(orange, SimTools.pickPrimarySim(listOf(orange, africell)))
        assertNull(SimTools.pickPrimarySim(emptyList()))
    }

    @Test fun secondaryIsTheOtherSim() {
        assertEquals(orange, SimTools.pickSecondarySim(listOf(orange, oneMobile), oneMobile))
        assertNull(SimTools.pickSecondarySim(listOf(oneMobile), oneMobile))
        assertNull(SimTools.pickSecondarySim(listOf(orange), null))
    }
}
