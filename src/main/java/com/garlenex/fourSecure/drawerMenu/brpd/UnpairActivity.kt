/*
 * Hosts the unpair screen for one device MAC taken from the launching intent. Its title is the
 * stored bind name for the current user. newIntent builds that intent, and onCreate reads the MAC
 * back before building the fragment.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler

class UnpairActivity : SingleFragmentActivity() {

    private var mDeviceMac: String = ""
    private var mDeviceID: String = ""

    override fun createFragment(): Fragment {
        return UnpairFragment.newInstance(mDeviceMac)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so createFragment sees the real MAC if the superclass calls
        // it during onCreate. A missing extra leaves "".
        mDeviceMac = intent.getStringExtra(EXTRA_DEVICE_MAC) ?: ""
        super.onCreate(savedInstanceState)

        val bindDB = BRPDDatabaseHandler(this)
        val bindData = bindDB.getBindByMac(GlobalInfo.sUserID, mDeviceMac)
        // Throws if no bind record exists for this user and MAC.
        supportActionBar?.setTitle(bindData!!.name)
        hideToolbarLogo(true)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    companion object {

        fun newIntent(packageContext: Context, mac: String): Intent {
            val intent = Intent(packageContext, UnpairActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_MAC, mac)
            return intent
        }
        /**
         * Shared key that newIntent writes and onCreate reads.
         */
        val EXTRA_DEVICE_MAC = "device_mac"
    }
}
