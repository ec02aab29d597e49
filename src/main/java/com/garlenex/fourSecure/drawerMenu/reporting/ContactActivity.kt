package com.garlenex.fourSecure.drawerMenu.reporting

import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Has no newIntent helper, so callers build the Intent themselves. It reuses the reporting title.
 */
class ContactActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return ContactFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_setting_reporting)
    }
}
