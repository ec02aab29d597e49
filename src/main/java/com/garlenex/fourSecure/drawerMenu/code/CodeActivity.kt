package com.garlenex.fourSecure.drawerMenu.code

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

// Panel code settings screen; it has no content of its own.
class CodeActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        // SingleFragmentActivity requires a fragment, so an empty one is supplied.
        return Fragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate so the action bar is set up; the safe call skips it when
        // the theme has no action bar.
        supportActionBar?.setTitle(R.string.v2_panel_code)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, CodeActivity::class.java)
        }
    }
}
