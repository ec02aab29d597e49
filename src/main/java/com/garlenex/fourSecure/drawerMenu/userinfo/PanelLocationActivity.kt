/*
 * Opens the panel location screen under the user info title and hosts a new PanelLocationFragment.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PanelLocationActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return PanelLocationFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_info_user)
    }

    companion object {
        fun newIntent(packageContext: Context, info: PanelLocationInfo?): Intent {
            // The info, which may be null, travels as the "panel_location" extra, so a reader must
            // use that same key to get it back.
            val intent = Intent(packageContext, PanelLocationActivity::class.java)
            intent.putExtra("panel_location", info)
            return intent
        }
    }
}
