/*
 * Holds a type code and an edit flag, set through setType and setIsEdit after newInstance; until
 * then they stay 0 and false.
 */
package com.garlenex.fourSecure.wifiSetup

import android.support.v4.app.Fragment

class WifiSetupFragment1_5_WifiSetup : Fragment() {

    var mIsEditIPCAm: Boolean = false

    var mType = 0

    fun setType(type: Int) {
        mType = type
    }

    fun setIsEdit(bEdit: Boolean) {
        mIsEditIPCAm = bEdit
    }

    companion object {
        fun newInstance(): WifiSetupFragment1_5_WifiSetup {
            return WifiSetupFragment1_5_WifiSetup()
        }
    }
}
