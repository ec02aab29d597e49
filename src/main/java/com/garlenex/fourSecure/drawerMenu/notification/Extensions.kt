/*
 * Converts server setting codes, held as strings, into a localized title or a single-choice list
 * index, and any unrecognized code falls to the last branch.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R

fun String.toReportSettingTitle() : String {
    return when(this) {
        "0" -> MyApplication.instance.getString(R.string.v2_none)
        "1" -> MyApplication.instance.getString(R.string.v2_burglar)
        else -> MyApplication.instance.getString(R.string.v2_all)
    }
}

/**
 * Example: "3" gives 0, "1" gives 1, and "0" or any other code gives 2.
 */
fun String.toPushNotificationSingleChoiceIndex() : Int {
    return when(this) {
        "3" -> 0
        "1" -> 1
        else -> 2
    }
}

fun String.toVDPNotificationSingleChoiceIndex() : Int {
    return when(this) {
        "0" -> 1
        else -> 0
    }
}
