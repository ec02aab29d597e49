/*
 * Hosts HCDeviceDetailFragment for the area and zone passed as string extras; a missing extra
 * becomes "". The fragment starts HCUserSelectActivity through this activity, so the result
 * arrives here first. onActivityResult then passes REQUEST_SELECT_USER results to the fragment it
 * kept.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class HCDeviceDetailActivity : SingleFragmentActivity() {

    /**
     * Set when createFragment runs. While it is null, forwarded results are dropped.
     */
    private var mFragment: HCDeviceDetailFragment? = null

    override fun createFragment(): Fragment {
        val fragment = HCDeviceDetailFragment.newInstance(intent.getStringExtra(EXTRA_AREA) ?: "", intent.getStringExtra(EXTRA_ZONE) ?: "")
        mFragment = fragment
        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == HCDeviceDetailFragment.REQUEST_SELECT_USER) {
            mFragment?.onSelectUserResult(resultCode, data)
        }
    }

    companion object {
        private const val EXTRA_AREA = "hc_device_area"
        private const val EXTRA_ZONE = "hc_device_zone"

        fun newIntent(context: Context, area: String, zone: String): Intent {
            val intent = Intent(context, HCDeviceDetailActivity::class.java)
            intent.putExtra(EXTRA_AREA, area)
            intent.putExtra(EXTRA_ZONE, zone)
            return intent
        }
    }
}
