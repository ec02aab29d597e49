/*
 * Hosts LoginForgetPasswordFragment, which callers open with the intent that newIntent builds.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class LoginForgetPasswordActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return LoginForgetPasswordFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, this turns off the base class flag mCheckIdle for this screen,
        // as the installer login screen also does.
        mCheckIdle = false
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, LoginForgetPasswordActivity::class.java)
        }
    }
}
