package io.brinezo.fieldlogger

/** 3GPP channel-number -> frequency (MHz) math. */
object RfTables {

    // NR TDD bands where UL frequency == DL frequency.
    private val nrTddBands = setOf(34, 38, 39, 40, 41, 48, 50, 51, 53, 77, 78, 79, 90, 96, 101, 102, 104)

    /**
     * Three rasters with different steps: 5 kHz, then 15 kHz from 3000 MHz, then 60 kHz from
     * 24250.08 MHz. For example, 620000 gives 3000 + 20000 × 0.015 = 3300 MHz.
     */
    fun nrArfcnToMhz(n: Int): Double? = when {
        n in 0..599_999 -> n * 0.005
        n in 600_000..2_016_666 -> 3000.0 + (n - 600_000) * 0.015
        n in 2_016_667..3_279_165 -> 24250.08 + (n - 2_016_667) * 0.06
        else -> null
    }

    /** For TDD bands DL == UL, so UL is just the raster value of the DL ARFCN.
     *  Returns null for other bands or an unknown band. */
    fun nrUlMhz(dlArfcn: Int, band: Int?): Double? =
        if (band != null && band in nrTddBands) nrArfcnToMhz(dlArfcn) else null

    /**
     * The first band whose range contains n wins. Numbers in gaps between bands, such as
     * 2650..2749, return null.
     */
    fun earfcnToMhz(n: Int): Double? = lteBands.firstOrNull { n <= it.nMax && it.nMin <= n }
        ?.let { it.fDlLow + (n - it.nMin) * 0.1 }

    /** UL center freq in MHz from an LTE EARFCN (FDD band -> uplink table).
     *  Returns null for unmapped/TDD-only bands. */
    fun earfcnToUlMhz(n: Int): Double? {
        // TDD bands carry no fUlLow, so they return null here. For example, 1300 is band 3: 1710 +
        // 100 × 0.1 = 1720 MHz.
        val band = lteBands.firstOrNull { n <= it.nMax && it.nMin <= n } ?: return null
        return band.fUlLow?.plus((n - band.nMin) * 0.1)
    }

    /** LTE EARFCN -> band number. */
    fun earfcnToBand(n: Int): Int? =
        lteBands.firstOrNull { n <= it.nMax && it.nMin <= n }?.band

    /**
     * For example, 10700 × 0.2 = 2140 MHz.
     */
    fun uarfcnToMhz(n: Int): Double? = when (n) {
        in 10562..10838 -> n * 0.2
        in 9662..9938 -> n * 0.2
        in 2937..3088 -> 340.0 + n * 0.2
        in 1162..1513 -> 1575.0 + n * 0.2
        else -> null
    }

    /**
     * nMin maps to the low edge of each link, and every step is 0.1 MHz.
     */
    private data class LteBand(val band: Int, val nMin: Int, val nMax: Int, val fDlLow: Double, val fUlLow: Double? = null)
    private val lteBands = listOf(
        LteBand(1, 0, 599, 2110.0, 1920.0),
        LteBand(2, 600, 1199, 1930.0, 1850.0),
        LteBand(3, 1200, 1949, 1805.0, 1710.0),
        LteBand(4, 1950, 2399, 2110.0, 1710.0),
        LteBand(5, 2400, 2649, 869.0, 824.0),
        LteBand(7, 2750, 3449, 2620.0, 2500.0),
        LteBand(8, 3450, 3799, 925.0, 880.0),
        LteBand(20, 6150, 6449, 791.0, 832.0),
        LteBand(28, 9210, 9659, 758.0, 703.0),
        LteBand(38, 37750, 38249, 2570.0),
        LteBand(40, 38650, 39649, 2300.0),
        LteBand(41, 39650, 41589, 2496.0),
        LteBand(42, 41590, 43589, 3400.0),
        LteBand(43, 43590, 45589, 3600.0),
    )
}
