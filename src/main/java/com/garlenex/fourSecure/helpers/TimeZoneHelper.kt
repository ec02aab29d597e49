/*
 * Converts between the time zone entries shown in a spinner and the IANA ids stored on the server.
 * The hint comes first in the spinner list and is also used whenever a stored id is not in the
 * table.
 */
package com.garlenex.fourSecure.helpers

object TimeZoneHelper {
    private const val HINT = "Time Zone"

    // display entry -> server raw value (IANA time zone id)
    private val TIME_ZONES = linkedMapOf(
        "(GMT-10:00) Hawaii" to "Pacific/Honolulu",
        "(GMT-09:00) Alaska" to "America/Anchorage",
        "(GMT-08:00) Pacific Time (US & Canada)" to "America/Los_Angeles",
        "(GMT-07:00) Arizona" to "America/Phoenix",
        "(GMT-07:00) Mountain Time (US & Canada)" to "America/Denver",
        "(GMT-06:00) Central Time (US & Canada)" to "America/Chicago",
        "(GMT-05:00) Eastern Time (US & Canada)" to "America/New_York",
        "(GMT-04:00) Atlantic Time (Canada)" to "America/Halifax",
        "(GMT+00:00) London" to "Europe/London",
        "(GMT+01:00) Berlin, Paris, Rome" to "Europe/Berlin",
        "(GMT+02:00) Athens" to "Europe/Athens",
        "(GMT+08:00) Taipei" to "Asia/Taipei",
        "(GMT+09:00) Tokyo" to "Asia/Tokyo",
        "(GMT+10:00) Sydney" to "Australia/Sydney"
    )

    // Index 0 is the hint: nothing chosen
    fun getTimeZones(): List<String> {
        return listOf(HINT) + TIME_ZONES.keys
    }

    fun mapTimeZoneToRawValue(display: String): String {
        // The hint, or any entry not in the table, gives an empty string.
        return TIME_ZONES[display] ?: ""
    }

    fun mapRawValueToTimeZone(raw: String): String {
        // For example, "Asia/Tokyo" gives "(GMT+09:00) Tokyo", while an empty or unlisted id gives
        // the hint.
        return TIME_ZONES.entries.firstOrNull { it.value == raw }?.key ?: HINT
    }
}
