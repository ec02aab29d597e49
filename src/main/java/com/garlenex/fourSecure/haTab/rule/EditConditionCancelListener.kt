/*
 * Handles the condition editor's cancel button. It hides the soft keyboard, then shows a
 * confirmation with only a Yes button, handled by EditConditionCancelConfirmListener.
 */
package com.garlenex.fourSecure.haTab.rule

import android.support.v7.app.AlertDialog
import android.view.View

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

class EditConditionCancelListener(val fragment: EditConditionFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        UIHelper.hideSoftKeyboard(fragment.activity)

        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)
        builder.setPositiveButton(R.string.v2_yes, EditConditionCancelConfirmListener(this))

        val dialog = builder.create()
        // Recorded in the fragment's mDialogs list along with its other dialogs.
        fragment.mDialogs.add(dialog)
        dialog.show()
        // Set after show. Back or a tap outside closes the dialog with no action, the same as
        // saying no.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }
}
