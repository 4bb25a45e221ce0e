package io.brinezo.fieldlogger

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Tracks current lat/lon. Seeded from last-known provider at startup, updated as the location listener fires. */
class LocationProvider(context: Context) {
    /**
     * Listener callbacks are posted to the main looper, so updates are delivered on the main
     * thread.
     */
    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Written from main-looper callbacks and read by any caller, so volatile makes the newest fix
     * visible across threads.
     */
    @Volatile
    var lastLocation: Location? = null
        private set

    private val listener = LocationListener { loc -> lastLocation = loc }

    fun start() {
        try {
            // The cached GPS fix is preferred; the network one is used only when GPS has none.
            lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // GPS asks for a fix every 2 s with a 0 m minimum distance, so updates arrive even
            // when the device is stationary. A device without GPS throws here, and the network
            // provider below is still registered.
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, listener, Looper.getMainLooper())
            } catch (_: Exception) {}
            // Network provider too, when it is enabled.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 0f, listener, Looper.getMainLooper())
            }
        } catch (_: Exception) {}
    }

    fun stop() {
        try { lm.removeUpdates(listener) } catch (_: Exception) {}
    }

    /**
     * Asks for a single fresh fix and waits up to [timeoutMs] for one to land. Updates
     * `lastLocation` when it does. Returns whichever location is currently known (from the
     * cached value or the new fix) — may still be null if no fix has ever been produced.
     *
     * Prefers GPS over network. Picks whichever provider is enabled.
     */
    @SuppressLint("MissingPermission")
    suspend fun requestFreshFix(timeoutMs: Long = 10_000L): Location? {
        val provider = when {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return lastLocation
        }
        // On timeout this yields null and the cached lastLocation is returned unchanged.
        val fresh = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Location?> { cont ->
                val oneShot = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        // A late fix can land after the timeout has cancelled the wait, and
                        // resuming a cancelled continuation is not allowed.
                        if (cont.isActive) cont.resume(loc)
                    }
                }
                try {
                    lm.requestSingleUpdate(provider, oneShot, Looper.getMainLooper())
                    // Cancellation, including the timeout, unregisters the one-shot listener so
                    // the pending request stops.
                    cont.invokeOnCancellation {
                        try { lm.removeUpdates(oneShot) } catch (_: Exception) {}
                    }
                } catch (_: Exception) {
                    // A failed request resumes with null at once, so the caller gets the cached
                    // value without waiting out the timeout.
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
        if (fresh != null) lastLocation = fresh
        return lastLocation
    }
}
