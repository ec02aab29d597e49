/*
 * Opens the user info screen. The activity hosts a new UserInfoFragment under the user info title,
 * and newIntent builds the explicit intent that starts it.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class UserInfoActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return UserInfoFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_info_user)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, UserInfoActivity::class.java)
        }
    }
}
