/*
 * A Fragment subclass with no layout or state of its own; newInstance only constructs it.
 */
package com.garlenex.fourSecure.wifiSetup

import android.support.v4.app.Fragment

class WifiSetupFragment1_FactoryReset : Fragment() {

    companion object {
        fun newInstance(): WifiSetupFragment1_FactoryReset {
            return WifiSetupFragment1_FactoryReset()
        }
    }
}
