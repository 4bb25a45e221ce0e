/*
 * Builds one JSON snapshot per call that combines the serving cell of each radio technology,
 * neighbour cells, signal quality, location, battery and operator data for an Android telephony
 * subscription. sample is the entry point. It gets a cell list from a fresh scan or the cached
 * list and picks one serving cell per technology. It turns each cell into JSON through a builder
 * for that technology, fills gaps from the signal-strength API and then appends the neighbours.
 * When a second subscription is set, secondaryJson repeats the serving selection through a
 * TelephonyManager scoped to it and nests the result as sim2. lastCellKey and cellSince carry
 * state from one call to the next to measure serving time, while subId, secondarySubId and
 * gnbIdBits are read during each sample, so changing them affects the next call.
 */
package io.brinezo.fieldlogger

import android.content.Context
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * One cellular + GPS sample.
 *
 * Collects the serving NR / LTE / WCDMA / GSM cell, neighbours and signal
 * quality, plus registered PLMN + operator name, serving time per cell,
 * battery, speed / heading / altitude, gNB-ID with sector split, and — when a
 * second subscription is configured — a parallel `sim2` block for it. Fields
 * that can't be read are written as null.
 */
class CellSampler(private val context: Context) {

    /**
     * Unscoped manager; the tm getter and secondaryJson both derive subscription-scoped managers
     * from it.
     */
    private val baseTm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    /** Subscription the logger targets (`-1` = default TelephonyManager). */
    @Volatile var subId: Int = SubscriptionManager.INVALID_SUBSCRIPTION_ID
    /** Second subscription logged as a `sim2` block (`-1` = off). */
    @Volatile var secondarySubId: Int = SubscriptionManager.INVALID_SUBSCRIPTION_ID
    /**
     * Evaluated again on every access, so a new scoped manager is created each time while subId is
     * set, and a change to subId between two reads inside one sample makes the later reads use the
     * other subscription.
     */
    private val tm: TelephonyManager
        get() = if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) baseTm
        else baseTm.createForSubscriptionId(subId)
    /**
     * Nullable cast: when the service is missing, the battery field is simply left out of the
     * sample.
     */
    private val batteryManager =
        context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    /**
     * Runs the cell info callback directly on the thread that delivers it, without handing off to
     * another executor; the callback only resumes a continuation.
     */
    private val directExecutor = Executor { it.run() }

    // serving time: how long the same serving cell has been reported,
    // measured between samples.
    @Volatile private var lastCellKey: String? = null
    /**
     * Wall-clock milliseconds at which lastCellKey last changed; it stays 0 until the first
     * serving cell is seen.
     */
    @Volatile private var cellSince: Long = 0L

    /** gNB ID length in bits used to split the NCI; clamped to 22..32 when applied. */
    @Volatile var gnbIdBits: Int = 22

    // serving cell candidates = cells in a live connection state
    // (PRIMARY_SERVING / SECONDARY_SERVING); falls back to registered cells
    // when none report such a state.
    private fun <T : CellInfo> servingCandidates(list: List<T>): List<T> {
        // Primary and secondary serving cells are kept together, so with carrier aggregation or
        // dual connectivity the result can hold several candidates and pickServing takes a PLMN
        // match or the first one.
        val primary = list.filter {
            it.cellConnectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING ||
                it.cellConnectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING
        }
        // Example: if no cell reports a serving status but one NR cell is registered, that NR cell
        // is returned; if nothing is registered either, the list is empty and the caller gets
        // null.
        return if (primary.isNotEmpty()) primary else list.filter { it.isRegistered }
    }

    /**
     * Each call returns a new JSONObject, and its only side effect is on lastCellKey and
     * cellSince. Only a null result from the fresh scan (timeout or error) falls back to
     * allCellInfo; an empty fresh list is used as it is. The technology blocks must be put into j
     * before the signal merge, because that step reads them back out of j.
     */
    suspend fun sample(location: Location?): JSONObject {
        // The fresh scan is given 3 s. A timeout or an error inside freshCellInfo (both null) falls
        // back to the cached allCellInfo.
        val cells = withTimeoutOrNull(3000) { freshCellInfo() } ?: (try { tm.allCellInfo } catch (_: Exception) { null }) ?: emptyList()

        // Pick the serving cell, preferring one whose PLMN matches the
        // currently-registered PLMN.
        fun <T : CellInfo> pickServing(regPlmn: String?, list: List<T>): T? {
            // Narrows the list to connected cells, or to registered ones, before the PLMN match.
            val s = servingCandidates(list)
            // When regPlmn is null, the predicate is false for every cell, so the first candidate
            // wins. Example: with regPlmn "00101" and candidates with PLMN "00102" and then
            // "00101", the second one is picked.
            val match = s.firstOrNull { regPlmn != null && plmnOf(it) == regPlmn }
            return match ?: s.firstOrNull()
        }

        val j = JSONObject()
        // Timestamp of when the JSON is built, which is after the cell scan has finished or timed
        // out, not when it started.
        j.put("ts", System.currentTimeMillis())
        // A missing operator name is written as JSON null, so the key is present in every sample.
        j.put("operator", tm.networkOperatorName ?: JSONObject.NULL)
        // E212 PLMN (MCC+MNC) of the registered operator.
        j.put("plmn", tm.networkOperator ?: JSONObject.NULL)
        // Human-readable carrier name for the MCC+MNC, when known.
        SimTools.friendlyName(tm.networkOperator)
            ?.let { j.put("operator_friendly", it) }

        // With no fix, only lat and lon are written, both as null; accuracy, speed, heading and
        // altitude are left out entirely.
        if (location != null) {
            j.put("lat", location.latitude)
            j.put("lon", location.longitude)
            j.put("gps_acc_m", location.accuracy.toDouble())
            // Each optional value is written only when the Location reports having it, so a fix
            // without speed does not produce a misleading zero.
            if (location.hasSpeed()) j.put("speed_mps", location.speed.toDouble())
            if (location.hasBearing()) j.put("heading_deg", location.bearing.toDouble())
            if (location.hasAltitude()) j.put("altitude_m", location.altitude)
        } else {
            j.put("lat", JSONObject.NULL)
            j.put("lon", JSONObject.NULL)
        }

        // A capacity reading outside 0..100 leaves battery_pct out instead of writing an unusable
        // number.
        batteryManager?.let { bm ->
            val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            if (pct in 0..100) j.put("battery_pct", pct)
        }

        // An empty operator string or any exception gives null, which makes pickServing skip PLMN
        // matching and take the first candidate.
        val registeredPlmn = try { tm.networkOperator?.takeIf { it.isNotEmpty() } } catch (_: Exception) { null }
        // Each technology is chosen on its own, so one sample can hold both an nr and an lte
        // block, for example on a non-standalone connection.
        val nr = pickServing(registeredPlmn, cells.filterIsInstance<CellInfoNr>())
        val lte = pickServing(registeredPlmn, cells.filterIsInstance<CellInfoLte>())
        val wcdma = pickServing(registeredPlmn, cells.filterIsInstance<CellInfoWcdma>())
        val gsm = pickServing(registeredPlmn, cells.filterIsInstance<CellInfoGsm>())
        if (nr != null) j.put("nr", nrJson(nr))
        if (lte != null) j.put("lte", lteJson(lte))
        if (wcdma != null) j.put("wcdma", wcdmaJson(wcdma))
        if (gsm != null) j.put("gsm", gsmJson(gsm))

        // Set only when none of the four technologies produced a serving cell; the neighbour list
        // is still written afterwards.
        if (nr == null && lte == null && wcdma == null && gsm == null) {
            j.put("no_serving_cell", true)
        }
        // The label follows the blocks found, with precedence NR, LTE, 3G, 2G. Only when no block
        // was found is it read from the network type API, which can give strings such as OTHER(n)
        // or UNKNOWN.
        j.put("network_type", when {
            nr != null    -> "NR"
            lte != null   -> "LTE"
            wcdma != null -> "3G"
            gsm != null   -> "2G"
            else          -> networkTypeName()
        })

        // serving time: bump cellSince when the serving cell key changes,
        // then emit (now - cellSince) as a top-level field.
        val servingKey: String? = when {
            // When the cell identity is unavailable, the key falls back to the pair of physical id
            // and channel. Example: LTE ci 25607 gives "LTE:25607", while an unavailable ci with
            // pci 123 and earfcn 1850 gives "LTE:123/1850". The prefix keeps keys of different
            // technologies apart.
            nr != null    -> "NR:" + ((nr.cellIdentity as CellIdentityNr).let { if (it.nci != Long.MAX_VALUE && it.nci != NCI_SENTINEL_GARBAGE) it.nci.toString() else "${it.pci}/${it.nrarfcn}" })
            lte != null   -> "LTE:" + lte.cellIdentity.let { if (it.ci != Int.MAX_VALUE) it.ci.toString() else "${it.pci}/${it.earfcn}" }
            wcdma != null -> "WCDMA:" + wcdma.cellIdentity.let { if (it.cid != Int.MAX_VALUE) it.cid.toString() else "${it.psc}/${it.uarfcn}" }
            gsm != null   -> "GSM:" + gsm.cellIdentity.let { if (it.cid != Int.MAX_VALUE) it.cid.toString() else "${it.lac}/${it.arfcn}" }
            else          -> null
        }
        val nowMs = System.currentTimeMillis()
        if (servingKey != null) {
            // Example: with the key unchanged, cellSince 10000 and now 25999, serving_time_s is 15
            // because integer division truncates. A new key resets the reading to 0.
            if (servingKey != lastCellKey) { lastCellKey = servingKey; cellSince = nowMs }
            j.put("serving_time_s", (nowMs - cellSince) / 1000)
        } else {
            // Clearing the key means the next serving cell found, even the same one as before,
            // starts counting again from 0.
            lastCellKey = null
        }

        // sim2 is written only for a configured second subscription that differs from the primary
        // one, and it is left out when secondaryJson returns null on an error. The primary serving
        // cells are passed in so they can be excluded from sim2's selection.
        if (secondarySubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID && secondarySubId != subId) {
            secondaryJson(cells, nr, lte, wcdma, gsm)?.let { j.put("sim2", it) }
        }

        // Fill missing signal values from getSignalStrength().getCellSignalStrengths().
        mergeSignalStrength(tm, j)

        // Neighbours are the cells not flagged as registered, of any technology or PLMN.
        // neighbour_list can be shorter than the count because neighbourJson returns null for
        // technologies it does not handle.
        val neighbours = cells.filter { !it.isRegistered }
        j.put("neighbours", neighbours.size)
        // full neighbour list
        val nbArr = JSONArray()
        for (c in neighbours) neighbourJson(c)?.let { nbArr.put(it) }
        j.put("neighbour_list", nbArr)
        return j
    }

    /**
     * Builds a compact object for each neighbour: tech, channel, one signal value and level, plus
     * the decoded identity when it is valid. Any other CellInfo subclass gives null and is
     * skipped.
     */
    private fun neighbourJson(c: CellInfo): JSONObject? = when (c) {
        is CellInfoNr -> {
            // CellInfoNr exposes its identity and signal strength through base types, so both are
            // cast to the NR classes before the NR-specific fields are read.
            val id = c.cellIdentity as CellIdentityNr
            val ss = c.cellSignalStrength as CellSignalStrengthNr
            JSONObject().apply {
                put("tech", "NR")
                put("pci", id.pci.nullIfUnavailable())
                put("arfcn", id.nrarfcn.nullIfUnavailable())
                put("rsrp", ss.ssRsrp.nullIfUnavailable())
                put("level", ss.level)
                // The split runs only when the NCI is neither Long.MAX_VALUE nor the companion's
                // marker value and is not negative; otherwise the neighbour has no nci, gnb_id or
                // sector keys.
                if (id.nci != Long.MAX_VALUE && id.nci != NCI_SENTINEL_GARBAGE && id.nci >= 0) {
                    put("nci", id.nci)
                    // The NCI is treated as 36 bits with the top gbits as gNB ID. Example: with
                    // gnbIdBits 22 the shift is 14, and nci 81923 = 5*16384+3 gives gnb_id 5 and
                    // sector 3. A setting of 40 clamps to 32, which gives a shift of 4.
                    val gbits = gnbIdBits.coerceIn(22, 32)
                    val gnbShift = 36 - gbits
                    put("gnb_id", id.nci shr gnbShift)
                    put("sector", id.nci and ((1L shl gnbShift) - 1))
                }
            }
        }
        is CellInfoLte -> {
            val id = c.cellIdentity
            val ss = c.cellSignalStrength
            JSONObject().apply {
                put("tech", "LTE")
                put("pci", id.pci.nullIfUnavailable())
                put("arfcn", id.earfcn.nullIfUnavailable())
                put("rsrp", ss.rsrp.nullIfUnavailable())
                put("level", ss.level)
                // Example: ci 25607 = 100*256+7 gives enb_id 100 and sector 7. Division and
                // remainder equal the shift and mask here because ci is non-negative.
                if (id.ci != Int.MAX_VALUE && id.ci != ECI_SENTINEL_GARBAGE && id.ci >= 0) {
                    put("eci", id.ci)
                    put("enb_id", id.ci / 256)   // EUTRAN: 20-bit eNB << 8 + 8-bit cell
                    put("sector", id.ci % 256)
                }
            }
        }
        is CellInfoWcdma -> {
            val id = c.cellIdentity
            val ss = c.cellSignalStrength
            JSONObject().apply {
                put("tech", "3G")
                put("pci", id.psc.nullIfUnavailable())  // PSC = primary scrambling code
                put("arfcn", id.uarfcn.nullIfUnavailable())
                // RSCP is read from dbm and kept only from -120 to -25 inclusive; any other value
                // is written as null.
                val rscp = ss.dbm
                put("rscp", if (rscp in -120 until -24) rscp else JSONObject.NULL)
                put("level", ss.level)
                // UMTS CID: 16-bit RNC << 16 + 16-bit cell-in-RNC
                if (id.cid != Int.MAX_VALUE && id.cid >= 0) {
                    put("cid", id.cid)
                    // Example: cid 196618 = 3*65536+10 gives rnc_id 3 and cell 10.
                    put("rnc_id", id.cid shr 16)
                    put("cell", id.cid and 0xFFFF)
                }
            }
        }
        is CellInfoGsm -> {
            val id = c.cellIdentity
            val ss = c.cellSignalStrength
            JSONObject().apply {
                put("tech", "2G")
                // GSM neighbours carry no pci key; the object holds only arfcn, rssi, level and,
                // when valid, cid.
                put("arfcn", id.arfcn.nullIfUnavailable())
                val rssi = ss.dbm
                // RSSI is kept only from -113 to -51 inclusive.
                put("rssi", if (rssi in -113 until -50) rssi else JSONObject.NULL)
                put("level", ss.level)
                if (id.cid != Int.MAX_VALUE && id.cid >= 0) {
                    put("cid", id.cid)
                }
            }
        }
        else -> null
    }

    /**
     * Joins the MCC and MNC strings, for example "001" + "01" gives "00101". It returns null when
     * both are missing or for an unsupported subclass, and sample's pickServing uses it for
     * matching.
     */
    private fun plmnOf(ci: CellInfo): String? {
        val raw = when (ci) {
            is CellInfoNr    -> (ci.cellIdentity as CellIdentityNr).let { (it.mccString ?: "") + (it.mncString ?: "") }
            is CellInfoLte   -> ci.cellIdentity.let { (it.mccString ?: "") + (it.mncString ?: "") }
            is CellInfoWcdma -> ci.cellIdentity.let { (it.mccString ?: "") + (it.mncString ?: "") }
            is CellInfoGsm   -> ci.cellIdentity.let { (it.mccString ?: "") + (it.mncString ?: "") }
            else             -> return null
        }
        return raw.takeIf { it.isNotEmpty() }
    }

    /** Requests a fresh cell info scan instead of cached values.
     *  Resumes with null on any failure. */
    internal suspend fun freshCellInfo(t: TelephonyManager = tm): List<CellInfo>? = suspendCancellableCoroutine { cont ->
        try {
            // The callback resumes with the fresh list, or with null on error. The isActive checks
            // drop a callback that arrives after withTimeoutOrNull has cancelled the wait; no
            // cancellation handler is registered, so the request itself is not withdrawn.
            t.requestCellInfoUpdate(directExecutor, object : TelephonyManager.CellInfoCallback() {
                override fun onCellInfo(cellInfo: List<CellInfo>) {
                    if (cont.isActive) cont.resume(cellInfo)
                }
                override fun onError(errorCode: Int, ex: Throwable?) {
                    if (cont.isActive) cont.resume(null)
                }
            })
        } catch (e: Exception) {
            // Any exception thrown while making the request ends the wait with null instead of
            // leaving the coroutine suspended until the timeout.
            if (cont.isActive) cont.resume(null)
        }
    }

    /**
     * The serving NR block writes every base key, with JSON null for unavailable values. gnb_id,
     * sector, gnb_id_bits, frequencies and bands are added only when they can be derived, and
     * gnb_id_bits records the clamped width so a reader can repeat the split.
     */
    private fun nrJson(c: CellInfoNr): JSONObject {
        val id = c.cellIdentity as CellIdentityNr
        val ss = c.cellSignalStrength as CellSignalStrengthNr
        return JSONObject().apply {
            put("nci", id.nci.nullIfUnavailable())
            if (id.nci != Long.MAX_VALUE && id.nci != NCI_SENTINEL_GARBAGE && id.nci >= 0) {
                val gbits = gnbIdBits.coerceIn(22, 32)
                val gnbShift = 36 - gbits
                put("gnb_id", id.nci shr gnbShift)
                put("sector", id.nci and ((1L shl gnbShift) - 1))
                put("gnb_id_bits", gbits)
            }
            put("pci", id.pci.nullIfUnavailable())
            put("tac", id.tac.nullIfUnavailable())
            put("nrarfcn", id.nrarfcn.nullIfUnavailable())
            // The first reported band is used only on API 30 and above; below that, null is passed
            // to nrUlMhz.
            val band = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                id.bands.firstOrNull()
            } else null
            if (id.nrarfcn != Int.MAX_VALUE && id.nrarfcn > 0) {
                // Frequencies are rounded to one decimal: 3549.96 becomes 35499.6, rounds to 35500
                // and is written as 3550.0.
                RfTables.nrArfcnToMhz(id.nrarfcn)?.let { put("freq_mhz", Math.round(it * 10) / 10.0) }
                RfTables.nrUlMhz(id.nrarfcn, band)?.let { put("freq_ul_mhz", Math.round(it * 10) / 10.0) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                put("bands", id.bands.joinToString(","))
            }
            put("ss_rsrp", ss.ssRsrp.nullIfUnavailable())
            put("ss_rsrq", ss.ssRsrq.nullIfUnavailable())
            put("ss_sinr", ss.ssSinr.nullIfUnavailable())
            put("csi_rsrp", ss.csiRsrp.nullIfUnavailable())
            put("csi_rsrq", ss.csiRsrq.nullIfUnavailable())
            put("csi_sinr", ss.csiSinr.nullIfUnavailable())
            put("level", ss.level)
        }
    }

    /**
     * The LTE block uses the same eci split as the neighbour builder. Downlink and uplink
     * frequency and the derived band come from RfTables, and only for a positive earfcn that is
     * not MAX_VALUE.
     */
    private fun lteJson(c: CellInfoLte): JSONObject {
        val id = c.cellIdentity
        val ss = c.cellSignalStrength
        return JSONObject().apply {
            put("eci", id.ci.nullIfUnavailable())
            if (id.ci != Int.MAX_VALUE && id.ci != ECI_SENTINEL_GARBAGE && id.ci >= 0) {
                put("enb_id", id.ci / 256)
                put("sector", id.ci % 256)
            }
            put("pci", id.pci.nullIfUnavailable())
            put("tac", id.tac.nullIfUnavailable())
            put("earfcn", id.earfcn.nullIfUnavailable())
            if (id.earfcn != Int.MAX_VALUE && id.earfcn > 0) {
                RfTables.earfcnToMhz(id.earfcn)?.let { put("freq_mhz", Math.round(it * 10) / 10.0) }
                RfTables.earfcnToUlMhz(id.earfcn)?.let { put("freq_ul_mhz", Math.round(it * 10) / 10.0) }
                RfTables.earfcnToBand(id.earfcn)?.let { put("band_derived", it) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Bands are joined with commas, which gives an empty string when the list is
                // empty.
                put("bands", id.bands.joinToString(","))
            }
            put("rsrp", ss.rsrp.nullIfUnavailable())
            put("rsrq", ss.rsrq.nullIfUnavailable())
            put("rssnr", ss.rssnr.nullIfUnavailable())
            put("cqi", ss.cqi.nullIfUnavailable())
            put("ta", ss.timingAdvance.nullIfUnavailable())
            put("level", ss.level)
        }
    }

    /**
     * The WCDMA block adds the RNC split, LAC, PSC and frequency; ecno is written only on API 30
     * and above, where the getter is read.
     */
    private fun wcdmaJson(c: CellInfoWcdma): JSONObject {
        val id = c.cellIdentity
        val ss = c.cellSignalStrength
        return JSONObject().apply {
            put("cid", id.cid.nullIfUnavailable())
            if (id.cid != Int.MAX_VALUE && id.cid >= 0) {
                put("rnc_id", id.cid shr 16)
                put("cell", id.cid and 0xFFFF)
            }
            put("lac", id.lac.nullIfUnavailable())
            put("psc", id.psc.nullIfUnavailable())
            put("uarfcn", id.uarfcn.nullIfUnavailable())
            if (id.uarfcn != Int.MAX_VALUE && id.uarfcn > 0) {
                RfTables.uarfcnToMhz(id.uarfcn)?.let { put("freq_mhz", Math.round(it * 10) / 10.0) }
            }
            val rscp = ss.dbm
            // The same RSCP window as in the neighbour builder: -120 to -25 inclusive, null
            // otherwise.
            put("rscp", if (rscp in -120 until -24) rscp else JSONObject.NULL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                put("ecno", ss.ecNo.nullIfUnavailable())
            }
            put("level", ss.level)
        }
    }

    /**
     * The GSM block takes no frequency from RfTables; rssi uses the -113 to -51 window and ta
     * passes through nullIfUnavailable.
     */
    private fun gsmJson(c: CellInfoGsm): JSONObject {
        val id = c.cellIdentity
        val ss = c.cellSignalStrength
        return JSONObject().apply {
            put("cid", id.cid.nullIfUnavailable())
            put("lac", id.lac.nullIfUnavailable())
            put("arfcn", id.arfcn.nullIfUnavailable())
            val rssi = ss.dbm
            put("rssi", if (rssi in -113 until -50) rssi else JSONObject.NULL)
            put("ta", ss.timingAdvance.nullIfUnavailable())
            put("level", ss.level)
        }
    }

    /**
     * Fills only fields that are JSON null or absent, in blocks already present in j, using the
     * first CellSignalStrength of each type from the manager's SignalStrength; blocks that are
     * absent get nothing. An exception abandons the remaining merges without a trace but keeps the
     * fields already filled.
     */
    private fun mergeSignalStrength(t: TelephonyManager, j: JSONObject) {
        try {
            val sig = t.signalStrength ?: return
            val cells = sig.cellSignalStrengths
            val wcdmaBlock = j.optJSONObject("wcdma")
            if (wcdmaBlock != null) {
                val w = cells.filterIsInstance<CellSignalStrengthWcdma>().firstOrNull()
                if (w != null) {
                    if (wcdmaBlock.isNull("rscp")) {
                        val rscp = w.dbm
                        // The accepted range here is -120 to -24 inclusive.
                        if (rscp in -120 until -23) wcdmaBlock.put("rscp", rscp)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wcdmaBlock.isNull("ecno")) {
                        val ecno = w.ecNo  // dB
                        // Ec/No is accepted from -24 to 1 dB inclusive.
                        if (ecno in -24..1) wcdmaBlock.put("ecno", ecno)
                    }
                }
            }
            val lteBlock = j.optJSONObject("lte")
            if (lteBlock != null) {
                val l = cells.filterIsInstance<CellSignalStrengthLte>().firstOrNull()
                if (l != null) {
                    // Int.MAX_VALUE marks an unavailable value, so it is never copied into the
                    // block.
                    if (lteBlock.isNull("rsrp") && l.rsrp != Int.MAX_VALUE) lteBlock.put("rsrp", l.rsrp)
                    if (lteBlock.isNull("rsrq") && l.rsrq != Int.MAX_VALUE) lteBlock.put("rsrq", l.rsrq)
                    if (lteBlock.isNull("rssnr") && l.rssnr != Int.MAX_VALUE) lteBlock.put("rssnr", l.rssnr)
                }
            }
            val nrBlock = j.optJSONObject("nr")
            if (nrBlock != null) {
                val n = cells.filterIsInstance<CellSignalStrengthNr>().firstOrNull()
                if (n != null) {
                    if (nrBlock.isNull("ss_rsrp") && n.ssRsrp != Int.MAX_VALUE) nrBlock.put("ss_rsrp", n.ssRsrp)
                    if (nrBlock.isNull("ss_rsrq") && n.ssRsrq != Int.MAX_VALUE) nrBlock.put("ss_rsrq", n.ssRsrq)
                    if (nrBlock.isNull("ss_sinr") && n.ssSinr != Int.MAX_VALUE) nrBlock.put("ss_sinr", n.ssSinr)
                }
            }
            val gsmBlock = j.optJSONObject("gsm")
            if (gsmBlock != null) {
                val g = cells.filterIsInstance<CellSignalStrengthGsm>().firstOrNull()
                // The same RSSI window as the GSM builders, -113 to -51 inclusive.
                if (g != null && gsmBlock.isNull("rssi")) {
                    val rssi = g.dbm
                    if (rssi in -113 until -50) gsmBlock.put("rssi", rssi)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * GSM/UMTS fallback identity from the deprecated `getCellLocation()`
     * ([GsmCellLocation] only). Skipped on API 31 and above.
     */
    @Suppress("DEPRECATION")
    private fun legacyIdentity(t: TelephonyManager): JSONObject? {
        // Returns null on API 31 and above without touching the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return null
        return try {
            val loc = t.cellLocation
            when (loc) {
                is GsmCellLocation -> {
                    // A cid of 0 or below is treated as no identity, which gives null.
                    if (loc.cid <= 0) null else JSONObject().apply {
                        put("source", "legacy_cell_location")
                        put("cid", loc.cid)
                        put("lac", loc.lac)
                        if (loc.psc >= 0) put("psc", loc.psc)
                        // The split happens only when cid exceeds 16 bits. Example: 196618 gives
                        // rnc_id 3 and cell 10, while a cid of 4000 stays unsplit.
                        if (loc.cid > 0xFFFF) {
                            put("rnc_id", loc.cid shr 16)
                            put("cell", loc.cid and 0xFFFF)
                        }
                    }
                }
                else -> null
            }
        } catch (_: Exception) { null }
    }

    /**
     * The data network type is preferred, and the voice type is used when data reports UNKNOWN.
     * Any raw code outside the listed groups becomes OTHER(code), for example OTHER(0) when both
     * are unknown, and an exception gives "UNKNOWN".
     */
    @Suppress("DEPRECATION")
    private fun networkTypeName(t: TelephonyManager = tm): String {
        return try {
            val raw = t.dataNetworkType.takeIf { it != TelephonyManager.NETWORK_TYPE_UNKNOWN }
                ?: t.voiceNetworkType
            when (raw) {
                TelephonyManager.NETWORK_TYPE_NR    -> "NR"
                TelephonyManager.NETWORK_TYPE_LTE   -> "LTE"
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_GSM   -> "2G"
                else                                -> "OTHER($raw)"
            }
        } catch (_: Exception) { "UNKNOWN" }
    }

    /**
     * Returns Any so that JSONObject.put takes its Object overload and writes either JSON null or
     * the boxed number.
     */
    private fun Int.nullIfUnavailable(): Any =
        if (this == Int.MAX_VALUE || this == CellInfo.UNAVAILABLE) JSONObject.NULL else this

    /**
     * The Long counterpart, used for the NR cell identity.
     */
    private fun Long.nullIfUnavailable(): Any =
        if (this == Long.MAX_VALUE || this == CellInfo.UNAVAILABLE_LONG) JSONObject.NULL else this

    /**
     * Best-effort secondary-subscription snapshot. Mirrors [sample]'s serving
     * detection but reads through a TM scoped to [secondarySubId]; falls back
     * to the shared cell list when the subscription returns no cells of its
     * own. Returns null on any error.
     */
    private suspend fun secondaryJson(
        shared: List<CellInfo>,
        priNr: CellInfoNr?,
        priLte: CellInfoLte?,
        priWcdma: CellInfoWcdma?,
        priGsm: CellInfoGsm?,
    ): JSONObject? {
        return try {
            val tm2 = baseTm.createForSubscriptionId(secondarySubId)
            val plmn2 = try { tm2.networkOperator?.takeIf { it.isNotEmpty() } } catch (_: Exception) { null }
            // Uses a shorter 1.5 s budget. Unlike sample, an empty fresh list also falls through
            // to allCellInfo, and if that is empty too, the primary's shared list becomes the
            // pool.
            val cells2 = withTimeoutOrNull(1500) { freshCellInfo(tm2) }
                ?.takeIf { it.isNotEmpty() }
                ?: (try { tm2.allCellInfo } catch (_: Exception) { null })
                ?: emptyList()
            val pool = cells2.ifEmpty { shared }

            // The primary NR cell is excluded by reference, so only the exact object passed in is
            // removed; an equal cell from a separately fetched list stays.
            val nr = pool.filterIsInstance<CellInfoNr>()
                .let { servingCandidates(it) }
                .filter { it !== priNr }
                .let { list ->
                    list.firstOrNull { plmn2 != null && plmnOfNr(it) == plmn2 } ?: list.firstOrNull()
                }
            val lte = pool.filterIsInstance<CellInfoLte>()
                .let { servingCandidates(it) }
                .filter { it !== priLte }
                .let { list ->
                    list.firstOrNull { plmn2 != null && plmnOfLte(it) == plmn2 } ?: list.firstOrNull()
                }
            // For WCDMA and GSM, any cell with the same cid as the primary serving cell is also
            // excluded, so the same cell is not reported for both subscriptions even when the
            // lists hold different objects.
            val wcdma = pool.filterIsInstance<CellInfoWcdma>()
                .let { servingCandidates(it) }
                .filter { it !== priWcdma && !(priWcdma?.cellIdentity?.let { p -> it.cellIdentity.cid == p.cid } ?: false) }
                .let { list ->
                    list.firstOrNull { plmn2 != null && plmnOfWcdma(it) == plmn2 } ?: list.firstOrNull()
                }
            val gsm = pool.filterIsInstance<CellInfoGsm>()
                .let { servingCandidates(it) }
                .filter { it !== priGsm && !(priGsm?.cellIdentity?.let { p -> it.cellIdentity.cid == p.cid } ?: false) }
                .let { list ->
                    list.firstOrNull { plmn2 != null && plmnOfGsm(it) == plmn2 } ?: list.firstOrNull()
                }

            // sim2 mirrors the top-level layout but has no ts, location, battery or
            // serving_time_s. It adds sub_id and, when no cell was found, either legacy_identity
            // or no_serving_cell.
            JSONObject().apply {
                put("sub_id", secondarySubId)
                put("operator", tm2.networkOperatorName?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
                put("plmn", plmn2 ?: JSONObject.NULL)
                SimTools.friendlyName(plmn2)?.let { put("operator_friendly", it) }
                put("network_type", when {
                    nr != null -> "NR"
                    lte != null -> "LTE"
                    wcdma != null -> "3G"
                    gsm != null -> "2G"
                    else -> networkTypeName(tm2)
                })
                if (nr != null) put("nr", nrJson(nr))
                if (lte != null) put("lte", lteJson(lte))
                if (wcdma != null) put("wcdma", wcdmaJson(wcdma))
                if (gsm != null) put("gsm", gsmJson(gsm))
                if (nr == null && lte == null && wcdma == null && gsm == null) {
                    val legacy = legacyIdentity(tm2)
                    if (legacy != null) put("legacy_identity", legacy) else put("no_serving_cell", true)
                }
                // Neighbours come from the pool, so when the shared list was used, sim2's
                // neighbour list repeats the primary one.
                val nbrs = pool.filter { !it.isRegistered }
                put("neighbours", nbrs.size)
                val arr = JSONArray()
                for (c in nbrs) neighbourJson(c)?.let { arr.put(it) }
                put("neighbour_list", arr)

                // The merge runs last, after the blocks are added, and uses tm2's signal strength
                // rather than the primary manager's.
                mergeSignalStrength(tm2, this)
            }
        } catch (_: Exception) { null }
    }

    /**
     * Typed PLMN helpers with the same MCC plus MNC joining as plmnOf, giving null for an empty
     * result.
     */
    private fun plmnOfNr(c: CellInfoNr): String? =
        (c.cellIdentity as CellIdentityNr).let { (it.mccString ?: "") + (it.mncString ?: "") }.takeIf { it.isNotEmpty() }
    private fun plmnOfLte(c: CellInfoLte): String? =
        c.cellIdentity.let { (it.mccString ?: "") + (it.mncString ?: "") }.takeIf { it.isNotEmpty() }
    private fun plmnOfWcdma(c: CellInfoWcdma): String? =
        c.cellIdentity.let { (it.mccString ?: "") + (it.mncString ?: "") }.takeIf { it.isNotEmpty() }
    private fun plmnOfGsm(c: CellInfoGsm): String? =
        c.cellIdentity.let { (it.mccString ?: "") + (it.mncString ?: "") }.takeIf { it.isNotEmpty() }

    companion object {
        /**
         * Values compared with NCI and ECI before splitting; a match is handled like an
         * unavailable identity, and the split keys are not written.
         */
        private const val NCI_SENTINEL_GARBAGE: Long = 0xFFFFFFFL
        private const val ECI_SENTINEL_GARBAGE: Int = 0xFFFFFFF
    }
}
