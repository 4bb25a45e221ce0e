package io.brinezo.fieldlogger

/** One SIM the picker offers. */
data class SimOption(
    val subId: Int,
    val slot: Int,
    val carrierName: String,
    val plmn: String,        // MCC+MNC string, may be ""
    val number: String?,     // null if unreadable
)
