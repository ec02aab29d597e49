/*
 * Hosts the premium service-level page under the premium title. The fragment is taken from the
 * current flavor through FlavorFactory, and FlavorBase's default is a new ServicePremiumFragment
 * at level 2. newIntent builds the intent that starts the activity.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.flavor.FlavorFactory

class ServicePremiumActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return FlavorFactory.getFlavorInstance().servicePremiumFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_service_level_premium)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, ServicePremiumActivity::class.java)
        }
    }
}
