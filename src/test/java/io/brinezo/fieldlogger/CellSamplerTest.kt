/*
 * Checks CellSampler against radio states set through Phone: which cell counts as serving, how
 * cell ids split into node and sector, how unavailable values become JSON nulls, and how serving
 * time and neighbours are counted. One sampler is shared by all calls within a test, so its
 * serving-time state carries from call to call.
 */
package io.brinezo.fieldlogger

import android.telephony.CellInfo
import androidx.test.core.app.ApplicationProvider
import io.brinezo.fieldlogger.stubs.Phone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CellSamplerTest {
    private val sampler = CellSampler(ApplicationProvider.getApplicationContext())

    /**
     * Reprograms the radio with the given PLMN and cells, then takes one sample without a
     * location.
     */
    private fun sample(plmn: String, vararg cells: CellInfo): JSONObject {
        Phone.radio(null, plmn, "Operator", cells.toList())
        return runBlocking { sampler.sample(null) }
    }

    @Test fun servingCellByConnectionStateThenRegistrationThenPlmn() {
        val idle = Phone.lte("619", "08", 1 * 256, 1, 1300, -90, -9, 10, status = CellInfo.CONNECTION_NONE)
        val other = Phone.lte("619", "01", 2 * 256, 2, 1300, -91, -9, 10)
        val own = Phone.lte("619", "08", 3 * 256, 3, 1300, -92, -9, 10, status = CellInfo.CONNECTION_SECONDARY_SERVING)
        // With the operator's PLMN set, the secondary-serving cell is chosen over the idle one and
        // the other network's cell. With an empty PLMN, pci 2 wins, and a lone idle cell is still
        // reported.
        assertEquals(3, sample("61908", idle, other, own).getJSONObject("lte").getInt("pci"))
        assertEquals(2, sample("", idle, other, own).getJSONObject("lte").getInt("pci"))
        assertEquals(1, sample("61908", idle).getJSONObject("lte").getInt("pci"))
    }

    @Test fun nodeIdsSectorsAndUnavailableValues() {
        val s = sample("61908",
            Phone.nr("619", "08", 81_923L, 301, 632_628, -88, -11, 18),
            Phone.lte("619", "08", 256_003, 17, 1300, -95, -10, Int.MAX_VALUE))
        val nr = s.getJSONObject("nr")
        // 81_923 is 5 × 16384 + 3, and 256_003 is 1000 × 256 + 3; this is how the expected node
        // ids and sectors relate to the given cell ids.
        assertEquals(5L to 3L, nr.getLong("gnb_id") to nr.getLong("sector"))
        val lte = s.getJSONObject("lte")
        assertEquals(1000 to 3, lte.getInt("enb_id") to lte.getInt("sector"))
        // Int.MAX_VALUE is the platform's unavailable marker, so rssnr must be present as a JSON
        // null rather than missing.
        assertTrue(lte.has("rssnr") && lte.isNull("rssnr"))
        assertTrue(nr.isNull("csi_rsrp"))
        assertEquals("NR", s.getString("network_type"))
        val noNci = sample("61908", Phone.nr("619", "08", Long.MAX_VALUE, 301, 632_628, -88, -11, 18)).getJSONObject("nr")
        assertTrue(noNci.isNull("nci") && !noNci.has("gnb_id"))
    }

    @Test fun servingTimeNeighboursAndNoServingCell() {
        val a = Phone.lte("619", "08", 256_003, 17, 1300, -95, -10, 12)
        val b = Phone.lte("619", "08", 256_004, 18, 1300, -97, -10, 12)
        val nb = Phone.lte("619", "08", 256_010, 41, 1300, -108, -14, 2, registered = false, status = CellInfo.CONNECTION_NONE)
        // A cell seen for the first time starts at 0 s. The same cell after 1.1 s reads 1, and a
        // change of cell resets the count to 0.
        assertEquals(0, sample("61908", a, nb).getInt("serving_time_s"))
        Thread.sleep(1_100)
        val again = sample("61908", a, nb)
        assertEquals(1, again.getInt("serving_time_s"))
        assertEquals(1, again.getInt("neighbours"))
        assertEquals(41, again.getJSONArray("neighbour_list").getJSONObject(0).getInt("pci"))
        assertEquals(0, sample("61908", b, nb).getInt("serving_time_s"))
        val none = sample("61908", nb)
        assertTrue(none.getBoolean("no_serving_cell"))
        assertFalse(none.has("serving_time_s"))
    }
}
