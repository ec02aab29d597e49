/*
 * Dismisses the dialog, then finishes the DeviceListFragment's activity on any button click.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.DialogInterface

class TimeoutDialogCloseListener(private val fragment: DeviceListFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()

        // close the page
        fragment.activity!!.finish()
    }
}
