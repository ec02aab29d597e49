package com.garlenex.fourSecure.drawerMenu.brpd

import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class BindingActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        val mac = intent.getStringExtra(EXTRA_DEVICE_MAC) ?: ""
        val name = intent.getStringExtra(EXTRA_DEVICE_NAME) ?: ""
        return BindingFragment.newInstance(mac, name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_de_type_brpd)
    }

    companion object {
        const val EXTRA_DEVICE_MAC = "device_mac"
        const val EXTRA_DEVICE_NAME = "device_name"
    }
}
