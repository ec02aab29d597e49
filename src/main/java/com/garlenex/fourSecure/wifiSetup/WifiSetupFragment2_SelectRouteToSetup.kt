/*
 * Fragment with no members beyond newInstance, which returns a new instance with no arguments.
 */
package com.garlenex.fourSecure.wifiSetup

import android.support.v4.app.Fragment

class WifiSetupFragment2_SelectRouteToSetup : Fragment() {

    companion object {
        fun newInstance(): WifiSetupFragment2_SelectRouteToSetup {
            return WifiSetupFragment2_SelectRouteToSetup()
        }
    }
}
