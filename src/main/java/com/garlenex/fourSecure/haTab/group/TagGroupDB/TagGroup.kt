/*
 * Holds one tag group's device settings as strings, and its two-argument constructor fills every
 * setting with fixed starting values.
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

import android.graphics.Color

data class TagGroup(

    var name: String,
    var tag_id: String,
    var dimmer: String = "5",
    var hue_bright: String,
    var hue_sat: String,
    var hue_hue: String,
    var hue_color: String,
    var shutter: String = "5",
    var radiator: String,
    var thermostat_mode: String,
    var thermostat_cool: String,
    var thermostat_heat: String,
    var thermostat_cool_away: String,
    var thermostat_heat_away: String
) {

    /**
     * Values bind by position: dimmer and hue_bright get "5", hue_sat "370", hue_hue "ctemp",
     * hue_color the parsed color's packed ARGB int as a decimal string, shutter "5", and the
     * radiator and all thermostat fields "0".
     */
    constructor(name: String, tag_id: String) : this(
        name,
        tag_id,
        "5",
        "5",
        "370",
        "ctemp",
        Color.parseColor("#FFA757").toString(),
        "5",
        "0",
        "0",
        "0",
        "0",
        "0",
        "0"
    )
}
