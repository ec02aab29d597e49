package com.garlenex.fourSecure.drawerMenu.notification

/**
 * Pairs a report target with its setting string; neither can be changed after construction.
 */
class ReportSettings(val target: String, val mSetting: String)
