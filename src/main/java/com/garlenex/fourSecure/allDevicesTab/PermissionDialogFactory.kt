/*
 * Each call builds a new non-cancelable alert showing the device-cannot-delete message, and its OK
 * button dismisses the alert and finishes the edit device activity.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import com.garlenex.fourSecure.R

class PermissionDialogFactory(private val fragment: EditDeviceFragment) : Function0<AlertDialog> {

    override fun invoke(): AlertDialog {
        AlertDialog.Builder(fragment.context).also {
            it.setMessage(R.string.v2_mg_device_cannot_delete)
            it.setPositiveButton(R.string.v2_ok) { dialog, _ ->
                dialog?.dismiss()

                // close edit device page
                fragment.activity!!.finish()
            }
        }.create().also {
            // With back-press and outside-touch cancelling both off, OK is the user's only way
            // out, and OK closes the page.
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)

            // This return exits invoke itself and hands back the created dialog.
            return it
        }
    }
}
