/*
 * Hosts the premium plus service-level page under the premium plus title. It builds its fragment
 * directly rather than through FlavorFactory.
 */
package com.garlenex.fourSecure.drawerMenu.service.premiumPlus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicFragment

class ServicePremiumPlusActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return ServicePremiumPlusFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_service_level_premium_plus)
    }

    /**
     * Only mLevel changes, to 3. ServiceBasicFragment turns that into the premium plus label and
     * posts it as {"level":3}.
     */
    class ServicePremiumPlusFragment : ServiceBasicFragment() {
        override val mLevel = 3
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, ServicePremiumPlusActivity::class.java)
        }
    }
}
