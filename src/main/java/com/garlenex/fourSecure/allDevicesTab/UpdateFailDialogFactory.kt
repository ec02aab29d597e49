/*
 * Each call builds a new non-cancelable alert showing the update-failed message, and its OK button
 * dismisses the alert and finishes the edit device activity.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import com.garlenex.fourSecure.R

class UpdateFailDialogFactory(private val fragment: EditDeviceFragment) : Function0<AlertDialog> {

    override fun invoke(): AlertDialog {
        AlertDialog.Builder(fragment.context).also {
            it.setMessage(R.string.v2_mg_update_failed)
            it.setPositiveButton(R.string.v2_ok) { dialog, _ ->
                dialog?.dismiss()

                // close the page
                fragment.activity!!.finish()
            }
        }.create().also {
            // Turning off cancel and outside-touch cancel leaves OK as the user's only exit, so a
            // failed update ends the page.
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)

            // This return exits invoke with the created dialog.
            return it
        }
    }
}
