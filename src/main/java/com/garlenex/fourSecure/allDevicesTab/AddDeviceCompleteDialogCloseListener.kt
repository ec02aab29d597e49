/*
 * Finishes the EditDeviceFragment's activity when any dialog button is clicked, whichever button
 * it was.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.DialogInterface

class AddDeviceCompleteDialogCloseListener(private val fragment: EditDeviceFragment) : DialogInterface.OnClickListener {

    /**
     * Needs an attached fragment, because a null activity makes the force-unwrap throw.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {

        // close add device page
        fragment.activity!!.finish()
    }
}
