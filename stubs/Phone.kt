// Stand-in for the phone's radio, SIMs, GPS and significant-motion sensor: it fills Robolectric's
// shadows (subscriptions, the cells each SIM sees and operator, location fixes, a trigger sensor) and gives
// no answers of its own; the app reads them through the usual Android services.
package io.brinezo.fieldlogger.stubs

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellIdentityWcdmaBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellInfoWcdmaBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object Phone {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val baseTm get() = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /** One SIM in its slot: subscription id, carrier name, MCC, MNC and number. */
    data class Sim(val id: Int, val slot: Int, val carrier: String, val mcc: String, val mnc: String, val number: String?)

    /** Puts these SIMs in the phone. */
    fun sims(vararg sims: Sim) {
        val sm = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(sm).setActiveSubscriptionInfoList(sims.map {
            SubscriptionInfoBuilder.newBuilder().setId(it.id).setSimSlotIndex(it.slot).setCarrierName(it.carrier)
                .setDisplayName(it.carrier).setMcc(it.mcc).setMnc(it.mnc).setNumber(it.number ?: "").buildSubscriptionInfo()
        })
        sims.forEach { shadowOf(sm).setPhoneNumber(it.id, it.number ?: "") }
    }

    /** The network a SIM (null: the phone's default manager) is registered on and the cells it sees. */
    fun radio(subId: Int?, plmn: String, operatorName: String, cells: List<CellInfo>) {
        val tm = if (subId == null) baseTm else {
            ReflectionHelpers.callConstructor(
                TelephonyManager::class.java,
                ClassParameter.from(Context::class.java, app),
                ClassParameter.from(Int::class.javaPrimitiveType, subId),
            ).also { shadowOf(baseTm).setTelephonyManagerForSubscriptionId(subId, it) }
        }
        shadowOf(tm).setNetworkOperator(plmn)
        shadowOf(tm).setNetworkOperatorName(operatorName)
        Shadow.extract<SimRadio>(tm).cells = cells
    }

    /**
     * Robolectric keeps one cell list for every TelephonyManager; this shadow gives each SIM's
     * manager the cells that SIM sees, cached and on request. Listed in robolectric.properties.
     */
    @Implements(TelephonyManager::class)
    class SimRadio : ShadowTelephonyManager() {
        var cells: List<CellInfo>? = null

        @Implementation
        override fun getAllCellInfo(): List<CellInfo> = cells ?: super.getAllCellInfo()

        @Implementation
        override fun requestCellInfoUpdate(executor: Executor, callback: Any) {
            // Answers only with the set cells and never calls onError, which Android can call when
            // an update fails. With no cells set, it defers to Robolectric.
            val seen = cells ?: return super.requestCellInfoUpdate(executor, callback)
            executor.execute { (callback as TelephonyManager.CellInfoCallback).onCellInfo(seen) }
        }
    }

    fun lte(mcc: String, mnc: String, ci: Int, pci: Int, earfcn: Int, rsrp: Int, rsrq: Int, rssnr: Int,
            registered: Boolean = true, status: Int = CellInfo.CONNECTION_PRIMARY_SERVING): CellInfoLte =
        CellInfoLteBuilder.newBuilder().setRegistered(registered).setCellConnectionStatus(status)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setCi(ci).setPci(pci)
                .setTac(1).setEarfcn(earfcn).setBands(intArrayOf(3)).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(rsrq).setRssnr(rssnr).build())
            .build()

    fun nr(mcc: String, mnc: String, nci: Long, pci: Int, nrarfcn: Int, ssRsrp: Int, ssRsrq: Int, ssSinr: Int,
           registered: Boolean = true, status: Int = CellInfo.CONNECTION_SECONDARY_SERVING): CellInfoNr =
        CellInfoNrBuilder.newBuilder().setRegistered(registered).setCellConnectionStatus(status)
            .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setNci(nci).setPci(pci)
                .setTac(1).setNrarfcn(nrarfcn).setBands(intArrayOf(78)).build())
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(ssRsrp).setSsRsrq(ssRsrq).setSsSinr(ssSinr).build())
            .build()

    fun wcdma(mcc: String, mnc: String, cid: Int, psc: Int, uarfcn: Int, rscp: Int, ecno: Int,
              registered: Boolean = true, status: Int = CellInfo.CONNECTION_PRIMARY_SERVING): CellInfoWcdma =
        CellInfoWcdmaBuilder.newBuilder().setRegistered(registered).setCellConnectionStatus(status)
            .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setCid(cid).setPsc(psc)
                .setLac(1).setUarfcn(uarfcn).build())
            .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(rscp).setEcno(ecno).build())
            .build()

    /** A GPS fix: the last known location, and delivered to the listeners on the main looper. */
    fun fix(lat: Double, lon: Double) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        }
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc)
        shadowOf(lm).simulateLocation(loc)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** Adds the significant-motion sensor; MotionSensor looks it up when it is created. */
    fun addMotionSensor() {
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
    }

    /** The phone is moved: fires the armed significant-motion triggers once. Returns how many fired. */
    fun fireSignificantMotion(): Int = Shadow.extract<TriggerSensors>(sensorManager).fire()

    /**
     * Robolectric registers no trigger listeners, so this shadow keeps the armed ones; listed in
     * robolectric.properties. A trigger is one-shot: it is cancelled before its listener runs.
     */
    @Implements(SensorManager::class)
    class TriggerSensors : ShadowSensorManager() {
        private val armed = LinkedHashMap<TriggerEventListener, Sensor>()

        // Arms any sensor and returns true, whereas Android's SensorManager returns false for a
        // sensor that is not one-shot.
        @Implementation
        protected fun requestTriggerSensor(listener: TriggerEventListener, sensor: Sensor): Boolean {
            armed[listener] = sensor
            return true
        }

        // Removes the listener whichever sensor is passed, whereas Android cancels only the given
        // sensor, or all of them when it is null.
        @Implementation
        protected fun cancelTriggerSensor(listener: TriggerEventListener, sensor: Sensor?): Boolean =
            armed.remove(listener) != null

        fun fire(): Int {
            val fired = armed.toList()
            armed.clear()
            for ((listener, sensor) in fired) {
                val event = ReflectionHelpers.callConstructor(TriggerEvent::class.java,
                    ClassParameter.from(Int::class.javaPrimitiveType, 1))
                event.sensor = sensor
                event.timestamp = System.nanoTime()
                event.values[0] = 1f
                listener.onTrigger(event)
            }
            return fired.size
        }
    }
}
