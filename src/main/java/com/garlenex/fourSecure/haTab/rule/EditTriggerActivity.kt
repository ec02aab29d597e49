/*
 * Single-fragment host that creates a fresh EditTriggerFragment. newIntent puts no extras, so the
 * editor starts with no data passed in.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

/** Hosts EditTriggerFragment; started for a result. */
class EditTriggerActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return EditTriggerFragment.newInstance()
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, EditTriggerActivity::class.java)
        }
    }
}
