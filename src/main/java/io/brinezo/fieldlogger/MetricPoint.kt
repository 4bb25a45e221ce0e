package io.brinezo.fieldlogger

/**
 * One cellular measurement sample.
 */
data class MetricPoint(
    val ts: Long,
    val tech: String,
    val rsrp: Int?,
    val rsrq: Int?,
    val sinr: Int?,
    val pci: Int?,
    val arfcn: Int?,
    val band: String?,
    val cellId: Long?,
    val level: Int?,
    val pingGoogle: Double? = null,
    val pingQuad9: Double? = null,
    val pingServer: Double? = null,
    val siteId: Long? = null,
    val sectorId: Long? = null,
)
