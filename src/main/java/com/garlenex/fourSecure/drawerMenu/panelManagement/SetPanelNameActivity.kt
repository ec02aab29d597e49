package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Shares the panel management title with PanelManagementActivity.
 */
class SetPanelNameActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return SetPanelNameFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_hd_panel_mgt)
    }

    companion object {
        /**
         * Whatever reads the current name must use this same key; renaming it loses the value
         * silently.
         */
        const val EXTRA_DEVICE_NAME = "device_name"

        fun newIntent(packageContext: Context?, name: String): Intent {
            val intent = Intent(packageContext, SetPanelNameActivity::class.java)
            // The name passed in is carried along so the screen can show the current panel name.
            intent.putExtra(EXTRA_DEVICE_NAME, name)
            return intent
        }
    }
}
