package com.garlenex.fourSecure.drawerMenu

import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SetDeviceNameActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return SetDeviceNameFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_de_name)
    }

    companion object {
        const val EXTRA_DEVICE_NAME = "device_name"
        const val EXTRA_DEVICE_AREA = "device_area"
        const val EXTRA_DEVICE_ZONE = "device_zone"
        const val EXTRA_DEVICE_SID = "device_sid"
    }
}
