/*
 * Opens HCUserSelectFragment for one healthcare device, named by an area string and a zone string
 * that travel as intent extras. Callers build the intent with newIntent, and createFragment reads
 * the same two keys back out.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

/** Hosts HCUserSelectFragment, started for a result by HCDeviceDetailFragment. */
class HCUserSelectActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        // A missing extra becomes an empty string, so the fragment always receives two non-null
        // arguments.
        return HCUserSelectFragment.newInstance(intent.getStringExtra(EXTRA_AREA) ?: "", intent.getStringExtra(EXTRA_ZONE) ?: "")
    }

    companion object {
        private const val EXTRA_AREA = "hc_device_area"
        private const val EXTRA_ZONE = "hc_device_zone"

        fun newIntent(context: Context, area: String, zone: String): Intent {
            val intent = Intent(context, HCUserSelectActivity::class.java)
            intent.putExtra(EXTRA_AREA, area)
            intent.putExtra(EXTRA_ZONE, zone)
            return intent
        }
    }
}
