/*
 * Asks for confirmation before the trigger editor is left. A click hides the soft keyboard and
 * shows a dialog with only a Yes button. Yes cancels and finishes the activity, while dismissing
 * the dialog keeps the editor open.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

class EditTriggerCancelListener(private val fragment: EditTriggerFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        UIHelper.hideSoftKeyboard(fragment.activity)

        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)

        builder.setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {

            override fun onClick(dialogInterface: DialogInterface?, id: Int) {
                // The result is set before finishing, so the caller receives RESULT_CANCELED.
                fragment.activity.setResult(Activity.RESULT_CANCELED, Intent())
                fragment.finishCurrentActivity()
            }
        })

        val dialog = builder.create()
        // The dialog is added to the fragment's mDialogs list, like the other dialogs this code
        // opens.
        fragment.mDialogs.add(dialog)
        dialog.show()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }
}
