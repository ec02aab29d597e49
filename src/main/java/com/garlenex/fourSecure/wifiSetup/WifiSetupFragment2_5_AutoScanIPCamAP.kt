/*
 * Adds only a newInstance factory to Fragment; it inflates no layout, so it shows nothing.
 */
package com.garlenex.fourSecure.wifiSetup

import android.support.v4.app.Fragment

class WifiSetupFragment2_5_AutoScanIPCamAP : Fragment() {

    companion object {
        fun newInstance(): WifiSetupFragment2_5_AutoScanIPCamAP {
            return WifiSetupFragment2_5_AutoScanIPCamAP()
        }
    }
}
