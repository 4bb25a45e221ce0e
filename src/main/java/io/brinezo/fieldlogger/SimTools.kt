package io.brinezo.fieldlogger

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

/** Carrier naming / primary-SIM logic. */
object SimTools {
    const val ONE_MOBILE_PLMN = "61908"

    /** Known Sierra-Leonean PLMNs -> carrier nicknames. */
    private val plmnNames = mapOf(
        "61901" to "Orange SL",
        "61905" to "Africell SL",
        "61907" to "QCell SL",
        "61908" to "One Mobile",
    )

    /** Carrier nickname for a PLMN, or null if unknown. */
    fun friendlyName(plmn: String?): String? = plmn?.let { plmnNames[it] }

    /** Display a PLMN for operator reading — "One Mobile (61908)" or just the digits. */
    fun displayPlmn(plmn: String?): String {
        if (plmn.isNullOrEmpty()) return "—"
        val f = friendlyName(plmn)
        return if (f != null) "$f ($plmn)" else plmn
    }

    /**
     * Matches on PLMN or carrier name, so a renamed or unknown PLMN can still qualify.
     */
    fun isOneMobile(sim: SimOption): Boolean =
        sim.plmn == ONE_MOBILE_PLMN || sim.carrierName.contains("one mobile", ignoreCase = true)

    /** Choose the primary SIM: One Mobile if present, else OS default data SIM, else first. */
    fun pickPrimarySim(sims: List<SimOption>): SimOption? {
        if (sims.isEmpty()) return null
        // One Mobile takes priority even over the OS default data SIM.
        sims.firstOrNull { isOneMobile(it) }?.let { return it }
        // A failed lookup gives INVALID_SUBSCRIPTION_ID, so the choice falls through to the first SIM in list order.
        val defaultSub = try { SubscriptionManager.getDefaultDataSubscriptionId() } catch (e: Exception) { SubscriptionManager.INVALID_SUBSCRIPTION_ID }
        sims.firstOrNull { it.subId == defaultSub }?.let { return it }
        return sims.first()
    }

    /** The first SIM other than the primary one, or null. */
    fun pickSecondarySim(sims: List<SimOption>, primary: SimOption?): SimOption? {
        if (primary == null) return null
        // Returns null when there is only one SIM.
        return sims.firstOrNull { it.subId != primary.subId }
    }

    /**
     * Needed for SubscriptionInfo.number on older SDKs.
     */
    @Suppress("DEPRECATION")
    fun listSims(context: Context): List<SimOption> {
        return try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            val subs: List<SubscriptionInfo> = sm.activeSubscriptionInfoList ?: emptyList()
            subs.map { info ->
                val plmn = ((info.mccString ?: "") + (info.mncString ?: ""))
                var number: String? = null
                // A failure here, such as a missing permission, leaves number null but still lists
                // the SIM.
                try {
                    number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // An empty number is treated as unreadable.
                        sm.getPhoneNumber(info.subscriptionId).takeIf { it.isNotEmpty() }
                    } else {
                        info.number?.takeIf { it.isNotEmpty() }
                    }
                } catch (e: Exception) { /* number unreadable */ }
                SimOption(
                    subId = info.subscriptionId,
                    slot = info.simSlotIndex,
                    carrierName = info.carrierName?.toString()?.takeIf { it.isNotEmpty() }
                        ?: (friendlyName(plmn) ?: "SIM ${info.simSlotIndex + 1}"),
                    plmn = plmn,
                    number = number,
                )
            }.sortedBy { it.slot }
        } catch (e: Exception) {
            // Any failure yields no SIMs, and pickPrimarySim then returns null.
            emptyList()
        }
    }
}
