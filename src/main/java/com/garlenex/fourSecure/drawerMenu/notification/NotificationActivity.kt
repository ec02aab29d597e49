package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hosts NotificationFragment4Door under the notification title.
 */
class NotificationActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return NotificationFragment4Door.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate; skipped when there is no action bar.
        supportActionBar?.setTitle(R.string.v2_hd_notification)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, NotificationActivity::class.java)
        }
    }
}
