package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class BRPDActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return BRPDFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_de_type_brpd)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, BRPDActivity::class.java)
        }
    }
}
