/*
 * Each pass of the loop runs in this order: choose the SIMs, get a location, sample the cells,
 * ping, publish, then push if the tier's interval has passed. The motion tier decides whether
 * location comes from continuous updates or from single requests, and a significant-motion trigger
 * can raise the tier between passes. The held cellular network and the primary SIM sit in volatile
 * fields that PingRunner and Uploader read through lambdas on each use. onStartCommand must run
 * first, and onDestroy undoes only what startLogging set up.
 */
package io.brinezo.fieldlogger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.telephony.SubscriptionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Foreground service that joins the logger's parts: each cycle it picks the SIMs, takes a fix,
 * samples the cells, pings, publishes the sample and uploads batches at the tier's pace.
 */
class LoggerService : Service() {

    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Null until startLogging runs. It stops a second onStartCommand from starting another loop
     * and tells onDestroy whether there is anything to tear down.
     */
    private var job: Job? = null
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private val cm by lazy { getSystemService(ConnectivityManager::class.java)!! }

    /**
     * Written by the network callback and read through the lambdas given to PingRunner and
     * Uploader, hence volatile.
     */
    @Volatile private var cellNetwork: Network? = null
    @Volatile private var primarySim: SimOption? = null
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { cellNetwork = network }
        // Clears only when the lost network is the one held, so a late loss of an older network
        // cannot drop a newer one.
        override fun onLost(network: Network) { if (cellNetwork == network) cellNetwork = null }
    }

    private val tracker = MotionTracker()
    private lateinit var location: LocationProvider
    private lateinit var motion: MotionSensor
    /** Whether continuous location updates run (the MOVING tier). */
    private var continuous = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL).setContentTitle(getString(R.string.app_name))
            .setContentText(SampleBus.status.value).setSmallIcon(android.R.drawable.ic_menu_mylocation).build()
        // Called on every start command, not only the first, because the platform expects
        // startForeground after each startForegroundService.
        startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        if (job == null) startLogging()
        return START_STICKY
    }

    private fun startLogging() {
        // Read once per run, so a changed endpoint takes effect only after the service is stopped
        // and started again.
        val endpoint = prefs.getString(KEY_ENDPOINT, DEFAULT_ENDPOINT)!!
        // History starts empty on each run, so the chart shows only this run's samples.
        MetricHistory.clear()
        // Holds a cellular network with internet access; the callback stores it for pings and
        // uploads, and onDestroy unregisters it.
        cm.requestNetwork(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkCallback,
        )
        val sampler = CellSampler(this)
        location = LocationProvider(this)
        // Runs when significant motion fires. The tracker moves up, the new tier is published at
        // once and continuous location starts, so the next pass reads lastLocation instead of
        // requesting a single reading.
        motion = MotionSensor(this) {
            tracker.onSignificantMotion(SystemClock.elapsedRealtime())
            SampleBus.setTier(tracker.tier)
            location.start()
            continuous = true
        }
        val pinger = PingRunner(
            endpoint, { cellNetwork }, { cellNetwork?.let { cm.getLinkProperties(it)?.interfaceName } },
            prefs.getString(KEY_GOOGLE_DNS, PingRunner.GOOGLE_DNS)!!, prefs.getString(KEY_QUAD9_DNS, PingRunner.QUAD9_DNS)!!,
        )
        // If ANDROID_ID is null, an empty device id is used.
        val uploader = Uploader(
            endpoint,
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
            { primarySim?.let { identityJson(it) } },
            { cellNetwork },
        )
        SampleBus.setRunning(true)
        SampleBus.publishStatus("Logging started")
        job = scope.launch {
            // Child of the loop's job, so it runs once per start alongside the first pass and is
            // cancelled with it.
            launch { LatestVersion.check(endpoint) }
            val kept = mutableListOf<JSONObject>()
            // Null means nothing has been pushed yet, so the first pass always pushes.
            var lastPush: Long? = null
            var lastFailed = false
            while (isActive) {
                // SIMs.
                val sims = SimTools.listSims(this@LoggerService)
                // Re-read on every pass, so a choice made on the screen applies from the next
                // sample.
                val primary = chosenSim(sims, prefs.getInt(KEY_SUB_ID, SubscriptionManager.INVALID_SUBSCRIPTION_ID))
                primarySim = primary
                sampler.subId = primary?.subId ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID
                sampler.secondarySubId = SimTools.pickSecondarySim(sims, primary)?.subId
                    ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID

                // Fix and tier: continuous updates while moving, single fixes and the
                // significant-motion trigger while stationary.
                val fix = if (tracker.tier == MotionTracker.Tier.MOVING) {
                    if (!continuous) { location.start(); continuous = true }
                    location.lastLocation
                } else {
                    // Leaving MOVING stops continuous updates and arms the motion trigger, which
                    // is what can raise the tier again.
                    if (continuous) { location.stop(); motion.arm(); continuous = false }
                    location.requestFreshFix()
                }
                tracker.onLocation(fix, SystemClock.elapsedRealtime())
                SampleBus.setTier(tracker.tier)

                // Sample with ping.
                val sample = sampler.sample(fix)
                // Ping results join the sample before it is published, so the screen, the history
                // and the upload all see the same object.
                sample.put("ping", pinger.pingAll())
                SampleBus.publishSample(sample)
                MetricHistory.add(sample)
                kept.add(sample)

                // Upload at the tier's push interval; the first push comes with the first sample.
                val now = SystemClock.elapsedRealtime()
                if (lastPush == null || now - lastPush >= tracker.tier.pushIntervalMs) {
                    // Gets a copy because kept is cleared right after. A failed flush is not
                    // retried from here: as the pending-batch test shows, Uploader keeps the batch
                    // and counts it in queuedBatches.
                    lastFailed = !uploader.flush(kept.toList())
                    kept.clear()
                    lastPush = now
                }
                SampleBus.setPending(uploader.queuedBatches)
                SampleBus.publishStatus("Logging: ${uploader.totalSent} samples sent" + if (lastFailed) ", last push failed" else "")

                // The MOVING pace while the screen is visible.
                delay(if (SampleBus.appVisible.value) MotionTracker.Tier.MOVING.sampleIntervalMs else tracker.tier.sampleIntervalMs)
            }
        }
    }

    /**
     * JSONObject.NULL keeps "number" in the body as an explicit null, because put with a Kotlin
     * null would remove the key.
     */
    private fun identityJson(sim: SimOption) = JSONObject()
        .put("sub_id", sim.subId).put("slot", sim.slot).put("carrier", sim.carrierName)
        .put("plmn", sim.plmn).put("number", sim.number ?: JSONObject.NULL)

    override fun onDestroy() {
        scope.cancel()
        // location and motion are lateinit and set only in startLogging, so touching them when no
        // loop has started would throw.
        if (job != null) {
            location.stop()
            motion.disarm()
            cm.unregisterNetworkCallback(networkCallback)
        }
        SampleBus.setRunning(false)
        SampleBus.publishStatus("Idle")
        super.onDestroy()
    }

    companion object {
        const val PREFS = "settings"
        const val KEY_ENDPOINT = "endpoint"
        const val KEY_GOOGLE_DNS = "google_dns"
        const val KEY_QUAD9_DNS = "quad9_dns"
        const val KEY_SUB_ID = "sub_id"
        const val DEFAULT_ENDPOINT = "http://127.0.0.1:8080/api/samples"
        private const val CHANNEL = "logger"

        /** The SIM saved in the settings when it is listed, else SimTools.pickPrimarySim. */
        fun chosenSim(sims: List<SimOption>, savedSubId: Int): SimOption? =
            sims.firstOrNull { it.subId == savedSubId } ?: SimTools.pickPrimarySim(sims)
    }
}
