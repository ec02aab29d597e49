/*
 * Holds one settings row as strings; the three-argument constructor supplies default setpoint and
 * fanspeed values.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB

data class TaiseiaSetting(
    var name: String,
    var deviceid: String,
    var mode: String,
    var setpoint: String,
    var fanspeed: String
    ){
    constructor(name: String, deviceid: String, mode: String)
    : this(name, deviceid, mode, "25", "1")
}
