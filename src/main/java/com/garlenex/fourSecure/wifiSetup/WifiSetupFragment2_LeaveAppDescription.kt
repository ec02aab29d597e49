/*
 * A bare Fragment with a static factory; with no onCreateView of its own it has no view.
 */
package com.garlenex.fourSecure.wifiSetup

import android.support.v4.app.Fragment

class WifiSetupFragment2_LeaveAppDescription : Fragment() {

    companion object {
        fun newInstance(): WifiSetupFragment2_LeaveAppDescription {
            return WifiSetupFragment2_LeaveAppDescription()
        }
    }
}
