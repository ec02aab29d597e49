/*
 * A serializable, mutable pair of a device ID and a number.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

data class WssSelect (

        var mDeviceID: String = "",
        var mNo : Int = 0
)
    : Serializable
