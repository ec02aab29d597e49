/*
 * Row click listener for the user picker: it returns the clicked row's position as the
 * selected-user extra with RESULT_OK, then finishes the host activity.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.content.Intent
import android.view.View

internal class HCUserSelectRowClickListener(private val adapter: HCUserSelectFragment.ListAdapter, private val position: Int): View.OnClickListener {

    override fun onClick(view: View) {
        var intent = Intent()
        intent.putExtra(HCDeviceDetailFragment.SELECT_USER_EXTRA, position)
        adapter.fragment.activity!!.setResult(Activity.RESULT_OK, intent)
        adapter.fragment.finishCurrentActivity()
    }

}
