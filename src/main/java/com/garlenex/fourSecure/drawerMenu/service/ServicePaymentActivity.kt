/*
 * Shows the service and payment screen. The activity hosts a new ServicePaymentFragment under the
 * service-payment title, and newIntent builds the explicit intent that starts it.
 */
package com.garlenex.fourSecure.drawerMenu.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ServicePaymentActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return ServicePaymentFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_hd_service_payment)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, ServicePaymentActivity::class.java)
        }
    }
}
