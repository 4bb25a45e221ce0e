/*
 * Draws the kiosk screen from the shared flows in SampleBus and MetricHistory, so every value
 * shown is what LoggerService last published and the screen redraws when those flows change. The
 * screen never samples anything itself: it only starts and stops the service and writes the chosen
 * SIM into the preferences file that the service reads on every pass. A resume counter goes up on
 * each ON_RESUME and keys the SIM list and the permission checks. Both are therefore read again
 * when the user returns from system settings.
 */
package io.brinezo.fieldlogger

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SubscriptionManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

private const val DASH = "—"
/**
 * One decimal and a unit, so a ping of 21.5 shows as "21.5 ms".
 */
private fun ms(x: Double) = "%.1f ms".format(x)

/** The kiosk screen: logger state, latest sample, history chart, SIM picker and permissions. */
@Composable
fun KioskApp() {
    val context = LocalContext.current
    // This is the same preferences file LoggerService uses, so the SIM choice written below is
    // picked up on the service's next pass.
    val prefs = remember { context.getSharedPreferences(LoggerService.PREFS, Context.MODE_PRIVATE) }
    val status by SampleBus.status.collectAsState()
    val running by SampleBus.running.collectAsState()
    val tier by SampleBus.tier.collectAsState()
    val pending by SampleBus.pendingBatches.collectAsState()
    val update by SampleBus.updateAvailable.collectAsState()
    val latest by SampleBus.latest.collectAsState()
    val points by MetricHistory.points.collectAsState()
    // Counts resumes; its value keys the remembered SIM list and permission checks, so they are
    // recomputed after each return to the screen rather than on every recomposition.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                Text("${stringResource(R.string.app_name)} ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleLarge)
                Text("Status: $status")
                Text("Tier: ${tier.name}")
                Text("Pending batches: $pending")
                // The label follows SampleBus.running, not the click, so it flips only once the
                // service reports its state. startForegroundService requires the service to call
                // startForeground, which its onStartCommand does.
                Button(onClick = {
                    val intent = Intent(context, LoggerService::class.java)
                    if (running) context.stopService(intent) else context.startForegroundService(intent)
                }) { Text(if (running) "Stop" else "Start") }

                // Shown only while a newer build is published; Download hands the URL to whatever
                // app handles ACTION_VIEW.
                update?.let { u ->
                    Text("Update available: ${u.versionName}")
                    Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.url))) }) { Text("Download") }
                }

                // The rows mix two sources: radio figures come from the newest MetricPoint, and
                // the rest come straight from the latest raw sample JSON.
                val p = points.lastOrNull()
                val s = latest
                fun v(x: Any?) = x?.toString() ?: DASH
                // Returns null for an absent key and for a JSON null, because get would return
                // JSONObject.NULL and the row would read "null" instead of a dash.
                fun field(key: String) = s?.takeIf { it.has(key) && !it.isNull(key) }?.get(key)
                // A non-empty friendly name wins; otherwise the PLMN is formatted, and with no
                // sample at all the row shows a dash.
                val operator = s?.optString("operator_friendly")?.takeIf { it.isNotEmpty() }
                    ?: s?.let { SimTools.displayPlmn(it.optString("plmn")) }
                for ((label, value) in listOf(
                    "Network" to p?.networkType, "Operator" to operator,
                    "RSRP" to p?.rsrp, "RSRQ" to p?.rsrq, "SINR" to p?.sinr,
                    "PCI" to p?.pci, "ARFCN" to p?.arfcn, "Bands" to p?.bands,
                    "Cell ID" to p?.cellId, "Node ID" to p?.cellNodeId, "Sector" to p?.networkSector,
                    "Bars" to p?.bars, "GPS" to field("lat")?.let { "$it, ${field("lon")}" },
                    "Battery" to field("battery_pct")?.let { "$it %" },
                    "Serving time" to field("serving_time_s")?.let { "$it s" },
                    "Neighbours" to field("neighbours"),
                    "Ping Google DNS" to p?.pingGoogle?.let(::ms), "Ping Quad9 DNS" to p?.pingQuad9?.let(::ms),
                    "Ping server" to p?.pingServer?.let(::ms),
                )) Text("$label: ${v(value)}")

                RsrpChart(points)

                Text("SIM", style = MaterialTheme.typography.titleMedium)
                // Listing SIMs queries the system, so it is done once per resume rather than on
                // every recomposition.
                val sims = remember(resumes) { SimTools.listSims(context) }
                var chosen by remember {
                    mutableIntStateOf(prefs.getInt(LoggerService.KEY_SUB_ID, SubscriptionManager.INVALID_SUBSCRIPTION_ID))
                }
                // Uses the service's own rule, so when the saved id is not among the listed SIMs
                // the radio button marks the same fallback SIM the service logs from.
                val selected = LoggerService.chosenSim(sims, chosen)
                if (sims.isEmpty()) Text("No SIM found")
                for (sim in sims) {
                    // Updates the on-screen selection and saves it. apply writes asynchronously,
                    // which is enough because the service reads the key afresh on each pass.
                    val pick = {
                        chosen = sim.subId
                        prefs.edit().putInt(LoggerService.KEY_SUB_ID, sim.subId).apply()
                    }
                    Row(Modifier.fillMaxWidth().clickable(onClick = pick)) {
                        RadioButton(selected = sim.subId == selected?.subId, onClick = pick)
                        Text("${sim.carrierName} · ${SimTools.displayPlmn(sim.plmn)} · ${sim.number ?: DASH}")
                    }
                }

                Text("Permissions", style = MaterialTheme.typography.titleMedium)
                // Notifications is checked only on API 33 and later; below that, takeIf yields
                // null and listOfNotNull drops the entry.
                val perms = remember(resumes) {
                    listOfNotNull(
                        "Location" to Manifest.permission.ACCESS_FINE_LOCATION,
                        "Phone state" to Manifest.permission.READ_PHONE_STATE,
                        "Phone numbers" to Manifest.permission.READ_PHONE_NUMBERS,
                        ("Notifications" to Manifest.permission.POST_NOTIFICATIONS)
                            .takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
                    ).map { (label, perm) ->
                        PermissionStatus(label, context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED)
                    }
                }
                for (perm in perms) Text("${perm.label}: ${if (perm.granted) "granted" else "denied"}")
            }
        }
    }
}

/** RSRP of every point in the history as one line, scaled to the points' range. */
@Composable
private fun RsrpChart(points: List<MetricPoint>) {
    // Points without RSRP are skipped, so x positions follow sample order among the remaining
    // values, not time.
    val values = points.mapNotNull { it.rsrp }
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        // A line needs two points, so with zero or one value the canvas stays empty.
        if (values.size < 2) return@Canvas
        val min = values.min()
        // At least 1, so a flat series does not divide by zero. With values -100, -95 and -90, min
        // is -100 and range is 10, so -95 lands at half the height; higher RSRP is drawn nearer
        // the top.
        val range = (values.max() - min).coerceAtLeast(1)
        // Spreads the points so the first sits on the left edge and the last on the right edge.
        val step = size.width / (values.size - 1)
        fun at(i: Int) = Offset(i * step, size.height * (1f - (values[i] - min).toFloat() / range))
        for (i in 1 until values.size) drawLine(Color(0xFF1565C0), at(i - 1), at(i), strokeWidth = 3f)
    }
}
