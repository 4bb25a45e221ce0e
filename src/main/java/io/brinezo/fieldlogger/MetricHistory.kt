/*
 * Keeps a rolling, observable history of radio samples, at most MAX_POINTS long. add turns one
 * JSON sample into a MetricPoint, trying NR first, then LTE, 3G, 2G, and finally a bare point with
 * only the network type. Each technology's fields are mapped into the same shared slots. Missing
 * ping values are carried over from the previous point. The result is then appended, and the
 * oldest entries are dropped.
 */
package io.brinezo.fieldlogger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object MetricHistory {
    private val _points = MutableStateFlow<List<MetricPoint>>(emptyList())
    val points: StateFlow<List<MetricPoint>> = _points

    /**
     * Cap on history length. Adding the 241st point drops the oldest one.
     */
    const val MAX_POINTS = 240

    fun add(sample: JSONObject) {
        val nr = sample.optJSONObject("nr")
        val lte = sample.optJSONObject("lte")
        // Order matters here: a sample carrying both nr and lte objects is recorded as NR, and its
        // node id comes from gnb_id.
        val point = when {
            // nci is read as a Long, while LTE eci passes through an Int. An empty bands string
            // becomes null.
            nr != null -> MetricPoint(
                ts = sample.optLong("ts"), networkType = "NR",
                rsrp = nr.optIntOrNull("ss_rsrp"), rsrq = nr.optIntOrNull("ss_rsrq"),
                sinr = nr.optIntOrNull("ss_sinr"), pci = nr.optIntOrNull("pci"),
                arfcn = nr.optIntOrNull("nrarfcn"),
                bands = nr.optString("bands", "").takeIf { it.isNotEmpty() },
                cellId = if (nr.has("nci") && !nr.isNull("nci")) nr.optLong("nci") else null,
                bars = nr.optIntOrNull("level"),
            )
            // The LTE rssnr value fills the sinr slot.
            lte != null -> MetricPoint(
                ts = sample.optLong("ts"), networkType = "LTE",
                rsrp = lte.optIntOrNull("rsrp"), rsrq = lte.optIntOrNull("rsrq"),
                sinr = lte.optIntOrNull("rssnr"), pci = lte.optIntOrNull("pci"),
                arfcn = lte.optIntOrNull("earfcn"),
                bands = lte.optString("bands", "").takeIf { it.isNotEmpty() },
                cellId = lte.optIntOrNull("eci")?.toLong(),
                bars = lte.optIntOrNull("level"),
            )
            else -> {
                // 3G/2G fallback. Map their fields into the same MetricPoint slots;
                // RSCP/EcNo go in the RSRP/RSRQ slots.
                val w = sample.optJSONObject("wcdma")
                val g = sample.optJSONObject("gsm")
                when {
                    // rnc_id and cell fill cellNodeId and networkSector. They survive the merge
                    // below because no NR or LTE object is present.
                    w != null -> MetricPoint(
                        ts = sample.optLong("ts"), networkType = "3G",
                        rsrp = w.optIntOrNull("rscp"),     // RSCP dBm in rsrp slot
                        rsrq = w.optIntOrNull("ecno"),     // EcNo dB in rsrq slot
                        pci = w.optIntOrNull("psc"),       // PSC as PCI
                        arfcn = w.optIntOrNull("uarfcn"),
                        cellId = w.optIntOrNull("cid")?.toLong(),
                        bars = w.optIntOrNull("level"),
                        cellNodeId = w.optIntOrNull("rnc_id")?.toLong(),
                        networkSector = w.optIntOrNull("cell")?.toLong(),
                    )
                    // Only RSSI (in the rsrp slot), ARFCN, cell id and level are set. All other
                    // slots keep MetricPoint defaults.
                    g != null -> MetricPoint(
                        ts = sample.optLong("ts"), networkType = "2G",
                        rsrp = g.optIntOrNull("rssi"),
                        arfcn = g.optIntOrNull("arfcn"),
                        cellId = g.optIntOrNull("cid")?.toLong(),
                        bars = g.optIntOrNull("level"),
                    )
                    else -> MetricPoint(
                        ts = sample.optLong("ts"),
                        networkType = sample.optString("network_type", "?"),
                    )
                }
            }
        }
        // Carry forward the latest ping measurement onto each radio sample.
        val ping = sample.optJSONObject("ping")
        // The last point is read before appending. On the first sample, or after clear, it is
        // null, so a missing ping stays null.
        val prev = _points.value.lastOrNull()
        val radio = nr ?: lte
        // Each ping target resolves independently. With ping {"google_dns": 23.5} and a previous
        // pingQuad9 of 18.0, pg is 23.5 and pq stays 18.0.
        val pg = ping?.optDoubleOrNull("google_dns") ?: prev?.pingGoogle
        val pq = ping?.optDoubleOrNull("quad9_dns") ?: prev?.pingQuad9
        val ps = ping?.optDoubleOrNull("server") ?: prev?.pingServer
        // gNB id on NR, eNB id on LTE.
        val nodeId = radio?.let { r ->
            val key = if (nr != null) "gnb_id" else "enb_id"
            // A key that is absent or JSON null yields null rather than 0.
            if (r.has(key) && !r.isNull(key)) r.optLong(key) else null
        }
        val sectorId = radio?.let { r ->
            if (r.has("sector") && !r.isNull("sector")) r.optLong("sector") else null
        }
        // Ids found in NR/LTE override the point's values. Otherwise the 3G ids set above are
        // kept.
        val merged = point.copy(
            pingGoogle = pg, pingQuad9 = pq, pingServer = ps,
            cellNodeId = nodeId ?: point.cellNodeId,
            networkSector = sectorId ?: point.networkSector,
        )
        // A new list is assigned, so collectors of points receive it. takeLast keeps the newest
        // 240.
        _points.value = (_points.value + merged).takeLast(MAX_POINTS)
    }

    /**
     * Also resets the ping carry-over, since the next add sees no previous point.
     */
    fun clear() { _points.value = emptyList() }

    /**
     * Plain optInt returns 0 for a missing key. This returns null instead, so absent metrics stay
     * distinguishable from a real 0.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null

    /**
     * Likewise, this avoids optDouble's NaN default for a missing key.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? =
        if (has(key) && !isNull(key)) optDouble(key) else null
}
