package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hosts PanelManagementFragment; newIntent accepts a null context.
 */
class PanelManagementActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return PanelManagementFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, once the action bar exists.
        supportActionBar?.setTitle(R.string.v2_hd_panel_mgt)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, PanelManagementActivity::class.java)
        }
    }
}
