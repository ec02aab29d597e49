package com.garlenex.fourSecure.drawerMenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class AboutActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return AboutFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_about)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, AboutActivity::class.java)
        }
    }
}
