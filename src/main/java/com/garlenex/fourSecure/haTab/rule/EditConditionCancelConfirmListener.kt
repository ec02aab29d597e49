/*
 * Confirms leaving the condition editor by setting RESULT_CANCELED with an empty Intent on outer's
 * fragment activity, then finishing it.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

class EditConditionCancelConfirmListener(private val outer: EditConditionCancelListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, id: Int) {
        outer.fragment.activity.setResult(Activity.RESULT_CANCELED, Intent())
        outer.fragment.finishCurrentActivity()
    }
}
