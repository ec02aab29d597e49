/*
 * Opens the Wi-Fi setup flow from the login screen. createFragment gives SingleFragmentActivity a
 * WifiSetupFragment1_WifiSetup with type WIFI_SETUP_ITEM_HPGW and setIsEdit(false). onCreate
 * clears the inherited mCheckIdle flag and titles the action bar.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.Constants

class WifiSetupActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        val fragment = WifiSetupFragment1_WifiSetup.newInstance()
        // Both are set on the new instance before createFragment returns it.
        fragment.setType(Constants.WIFI_SETUP_ITEM_HPGW)
        fragment.setIsEdit(false)
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckIdle = false
        // supportActionBar is null when the theme has no action bar, and ?. then skips the title.
        supportActionBar?.setTitle(R.string.v2_wifi_setup)
    }

    companion object {
        const val TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION = "wifi_setup_fragment_2_leave_app_description"

        fun newIntentFromLogin(context: Context): Intent {
            return Intent(context, WifiSetupActivity::class.java)
        }
    }
}
