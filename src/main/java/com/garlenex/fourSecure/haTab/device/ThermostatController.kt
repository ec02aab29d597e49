package com.garlenex.fourSecure.haTab.device

/** Unit conversions for measured values given as strings; the result is rounded to one decimal. */
object ThermostatController {
    private const val LB_PER_KG = 2.20462

    fun convertKGtoLB(kg: String?): Number {
        // Null, blank or non-numeric input returns the Int 0, not a Double.
        val value = kg?.trim()?.toDoubleOrNull() ?: return 0
        return round1(value * LB_PER_KG)
    }

    fun converCtoFregular(c: String?): Number {
        val value = c?.trim()?.toDoubleOrNull() ?: return 0
        return round1(value * 9 / 5 + 32)
    }

    /**
     * Rounds to one decimal, e.g. 21.3 °C becomes 70.34, and then 70.3.
     */
    private fun round1(value: Double): Double = Math.round(value * 10) / 10.0
}
