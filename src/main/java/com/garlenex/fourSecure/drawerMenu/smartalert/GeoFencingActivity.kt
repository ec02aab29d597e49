/*
 * Opens the smart alert screen. The activity hosts a new GeoFencingFragment under the smart alert
 * title, and newIntent returns the explicit intent that starts it.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class GeoFencingActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return GeoFencingFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_hd_smart_alert)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, GeoFencingActivity::class.java)
        }
    }
}
