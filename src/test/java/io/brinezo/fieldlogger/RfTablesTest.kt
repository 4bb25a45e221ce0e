/*
 * Checks RfTables' conversions from channel numbers to MHz for NR, LTE and UMTS against fixed
 * values, and expects null for numbers outside every table or for an uplink lookup that has no
 * uplink.
 */
package io.brinezo.fieldlogger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RfTablesTest {
    @Test fun nrRastersAndTddUplink() {
        assertEquals(500.0, RfTables.nrArfcnToMhz(100_000)!!, 1e-6)
        assertEquals(3300.0, RfTables.nrArfcnToMhz(620_000)!!, 1e-6)
        assertEquals(24250.08, RfTables.nrArfcnToMhz(2_016_667)!!, 1e-6)
        assertNull(RfTables.nrArfcnToMhz(3_279_166))
        // The band 78 uplink equals the 3489.42 MHz downlink of the same ARFCN, while band 1 gives
        // null for that ARFCN.
        assertEquals(3489.42, RfTables.nrUlMhz(632_628, 78)!!, 1e-6)
        assertNull(RfTables.nrUlMhz(632_628, 1))
    }

    @Test fun lteTablesAndGaps() {
        assertEquals(1815.0, RfTables.earfcnToMhz(1300)!!, 1e-6)
        assertEquals(1720.0, RfTables.earfcnToUlMhz(1300)!!, 1e-6)
        assertEquals(3, RfTables.earfcnToBand(1300))
        assertNull(RfTables.earfcnToMhz(2700))
        assertNull(RfTables.earfcnToUlMhz(38_000))
    }

    @Test fun umtsBands() {
        assertEquals(2140.0, RfTables.uarfcnToMhz(10_700)!!, 1e-6)
        assertEquals(940.0, RfTables.uarfcnToMhz(3000)!!, 1e-6)
        assertEquals(1807.4, RfTables.uarfcnToMhz(1162)!!, 1e-6)
        assertNull(RfTables.uarfcnToMhz(5000))
    }
}
