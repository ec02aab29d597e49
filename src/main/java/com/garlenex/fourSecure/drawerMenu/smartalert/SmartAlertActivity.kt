/*
 * Hosts SmartAlertFragment as the single fragment of a SingleFragmentActivity, whose
 * createFragment hook supplies it; onCreate then titles the toolbar and installs it as the action
 * bar, and newIntent builds the explicit intent that opens this screen.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SmartAlertActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return SmartAlertFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tb = findViewById<Toolbar>(R.id.toolbar)
        tb.setTitle(R.string.v2_hd_smart_alert)
        setSupportActionBar(tb)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, SmartAlertActivity::class.java)
        }
    }

}
