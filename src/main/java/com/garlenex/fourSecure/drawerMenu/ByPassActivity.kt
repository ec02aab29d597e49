package com.garlenex.fourSecure.drawerMenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ByPassActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return ByPassFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_setting_device_bypass)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, ByPassActivity::class.java)
        }
    }
}
