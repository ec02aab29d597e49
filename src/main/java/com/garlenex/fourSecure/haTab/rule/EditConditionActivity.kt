/*
 * Single-fragment host that creates a fresh EditConditionFragment. newIntent puts no extras, so
 * the editor starts with no data passed in.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

/** Hosts EditConditionFragment; started for a result. */
class EditConditionActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return EditConditionFragment.newInstance()
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, EditConditionActivity::class.java)
        }
    }
}
