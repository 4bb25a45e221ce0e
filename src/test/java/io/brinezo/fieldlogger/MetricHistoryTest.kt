/*
 * Checks how MetricHistory turns raw sample JSON into points: which radio section fills the shared
 * fields, which ping values carry over to later samples, and how many points are kept.
 * MetricHistory is one shared object, so each test clears it first.
 */
package io.brinezo.fieldlogger

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetricHistoryTest {
    @Before fun clear() = MetricHistory.clear()

    /**
     * Adds a sample and returns the point it produced, read as the last entry in points.
     */
    private fun add(json: String) = MetricHistory.add(JSONObject(json)).let { MetricHistory.points.value.last() }

    @Test fun nrWinsOverLteWithNodeIdsAndPingCarriedForward() {
        val nr = add("""{"ts":1,"ping":{"google_dns":20.5,"quad9_dns":30.0,"server":null},
            "nr":{"ss_rsrp":-88,"nrarfcn":632628,"nci":81923,"gnb_id":5,"sector":3,"level":2},
            "lte":{"rsrp":-95,"earfcn":1300,"enb_id":1000,"sector":9}}""")
        // With nr and lte both present, NR fills the point: LTE's rsrp -95 and sector 9 do not
        // appear, and the null server ping stays null.
        assertEquals(listOf("NR", -88, 632628, 81923L, 5L, 3L, 20.5, null),
            listOf(nr.networkType, nr.rsrp, nr.arfcn, nr.cellId, nr.cellNodeId, nr.networkSector, nr.pingGoogle, nr.pingServer))
        val lte = add("""{"ts":2,"lte":{"rsrp":-95,"rssnr":12,"earfcn":1300,"eci":256003,"enb_id":1000,"sector":3}}""")
        // This sample has no ping block, yet google 20.5 and quad9 30.0 still come through from
        // the previous sample.
        assertEquals(listOf("LTE", -95, 12, 256003L, 1000L, 3L, 20.5, 30.0),
            listOf(lte.networkType, lte.rsrp, lte.sinr, lte.cellId, lte.cellNodeId, lte.networkSector, lte.pingGoogle, lte.pingQuad9))
    }

    @Test fun threeGAndTwoGMapIntoTheSameSlots() {
        val w = add("""{"ts":1,"wcdma":{"rscp":-80,"ecno":-6,"psc":210,"uarfcn":10700,"cid":1179700,"rnc_id":18,"cell":52}}""")
        assertEquals(listOf("3G", -80, -6, 210, 1179700L, 18L, 52L),
            listOf(w.networkType, w.rsrp, w.rsrq, w.pci, w.cellId, w.cellNodeId, w.networkSector))
        val g = add("""{"ts":2,"gsm":{"rssi":-70,"arfcn":62,"cid":4711}}""")
        assertEquals(listOf("2G", -70, 62, 4711L), listOf(g.networkType, g.rsrp, g.arfcn, g.cellId))
        assertEquals("OTHER(0)", add("""{"ts":3,"network_type":"OTHER(0)"}""").networkType)
    }

    @Test fun keepsTheNewest240() {
        repeat(241) { MetricHistory.add(JSONObject().put("ts", it)) }
        assertEquals(240, MetricHistory.points.value.size)
        // Samples with ts 0 to 240 go in, and ts 0, the oldest, is dropped.
        assertEquals(1L, MetricHistory.points.value.first().ts)
    }
}
