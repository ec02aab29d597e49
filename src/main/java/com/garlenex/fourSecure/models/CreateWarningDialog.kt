package com.garlenex.fourSecure.models

import android.support.v7.app.AlertDialog

import com.garlenex.fourSecure.R

/** The shutter-control warning: confirming remembers the device for the user, so the warning is not shown again. */
fun createWarningDialog(warningDialog: ShutterControlWarningDialog): AlertDialog {
    val builder = AlertDialog.Builder(warningDialog.fragment.context)
    builder.setTitle("")
    builder.setMessage(R.string.v2_mg_shutter_control_warning)
    builder.setPositiveButton(R.string.v2_ok) { _, _ ->
        warningDialog.saveData(warningDialog.deviceSid)
        warningDialog.mOnDismissListener?.onConfirm()
    }
    builder.setNegativeButton(R.string.v2_cancel) { _, _ ->
        warningDialog.mOnDismissListener?.onCancel()
    }
    val dialog = builder.create()
    // With no back or outside dismissal, every close goes through one of the buttons, and the
    // listener always gets onConfirm or onCancel.
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    warningDialog.fragment.mDialogs.add(dialog)
    // Returned unshown; the caller calls show().
    return dialog
}
