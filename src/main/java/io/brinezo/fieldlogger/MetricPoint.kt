package io.brinezo.fieldlogger

/**
 * One cellular measurement sample.
 */
data class MetricPoint(
    val ts: Long,
    val networkType: String,
    val rsrp: Int? = null,
    val rsrq: Int? = null,
    val sinr: Int? = null,
    val pci: Int? = null,
    val arfcn: Int? = null,
    val bands: String? = null,
    val cellId: Long? = null,
    val bars: Int? = null,
    val pingGoogle: Double? = null,
    val pingQuad9: Double? = null,
    val pingServer: Double? = null,
    val cellNodeId: Long? = null,
    val networkSector: Long? = null,
)
