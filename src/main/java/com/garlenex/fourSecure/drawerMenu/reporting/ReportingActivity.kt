/*
 * Opens the reporting settings screen. The activity hosts a new ReportingFragment and puts the
 * reporting title on the action bar, and newIntent builds the explicit intent that other screens
 * use to start it.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ReportingActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return ReportingFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_setting_reporting)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, ReportingActivity::class.java)
        }
    }
}
