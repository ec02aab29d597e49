/*
 * Dismisses the dialog, then finishes the EditDeviceFragment's activity on any button click,
 * whatever which holds.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.DialogInterface

class UpdateCompleteDialogCloseListener(private val fragment: EditDeviceFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()

        // close edit device page
        fragment.activity!!.finish()
    }
}
