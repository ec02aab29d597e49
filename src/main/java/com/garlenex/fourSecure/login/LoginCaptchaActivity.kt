/*
 * Hosts LoginCaptchaFragment with setMCheckIdle(false) and the toolbar hidden. Unlike
 * LoginActivity's intent, newIntent sets no flags, so this screen stacks on the current task.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class LoginCaptchaActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return LoginCaptchaFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setMCheckIdle(false)
        hideToolbar(true)
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, LoginCaptchaActivity::class.java)
        }
    }
}
