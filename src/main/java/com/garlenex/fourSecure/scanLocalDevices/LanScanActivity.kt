/*
 * SingleFragmentActivity gets its fragment from createFragment, here a plain Fragment with no view
 * of its own; newIntent builds the explicit intent that opens the screen.
 */
package com.garlenex.fourSecure.scanLocalDevices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

// LAN scan screen, opened from the login screen; it shows an empty page.
class LanScanActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return Fragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, so a read of mCheckIdle inside the base onCreate still sees
        // the earlier value.
        mCheckIdle = false
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, LanScanActivity::class.java)
        }
    }
}
