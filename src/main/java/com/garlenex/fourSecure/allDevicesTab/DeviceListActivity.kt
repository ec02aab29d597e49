/*
 * Hosts DeviceListFragment through SingleFragmentActivity; newIntent builds the explicit intent
 * that the add item in AllDevicesFragment starts.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class DeviceListActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return DeviceListFragment.newInstance()
    }

    companion object {
        fun newIntent(context: Context?): Intent {
            return Intent(context, DeviceListActivity::class.java)
        }
    }
}
