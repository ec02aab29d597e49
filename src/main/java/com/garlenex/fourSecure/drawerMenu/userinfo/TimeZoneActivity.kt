/*
 * Opens the time zone screen under the user info title and hosts the fragment from
 * TimeZoneFragment.newInstace.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class TimeZoneActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return TimeZoneFragment.newInstace()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_info_user)
    }

    companion object {
        fun newIntent(packageContext: Context, timeZone: String): Intent {
            val intent = Intent(packageContext, TimeZoneActivity::class.java)
            // The current zone string travels as the "time_zone" extra, so any reader must use
            // that same key.
            intent.putExtra("time_zone", timeZone)
            return intent
        }
    }
}
