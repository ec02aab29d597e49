/*
 * Hosts a plain Fragment inside SingleFragmentActivity, opened through newIntent.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

// Installer login screen, opened from the login screen; it shows an empty page.
class SecomInstallerLoginActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        // A bare Fragment creates no view, so the fragment container stays empty.
        return Fragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears the base class flag mCheckIdle after super.onCreate, as the forgot-password
        // screen also does.
        mCheckIdle = false
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, SecomInstallerLoginActivity::class.java)
        }
    }
}
