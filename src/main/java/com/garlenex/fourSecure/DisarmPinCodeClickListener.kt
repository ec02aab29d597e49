package com.garlenex.fourSecure

import android.app.Dialog
import android.view.View
import android.widget.EditText
import java.util.Timer

/** OK button of the disarming PIN dialog: keeps the entered code and submits it shortly after, off the click. */
class DisarmPinCodeClickListener(val fragment: SecomZ1ModeChangeFragment,
                                 val dialog: Dialog,
                                 val modeButton: View,
                                 private val codeEditText: EditText) : View.OnClickListener {
    /**
     * Set on each OK click and read by DisarmPinCodeSubmitTask when it fires.
     */
    var code: String = ""

    override fun onClick(view: View?) {
        code = codeEditText.text.toString()
        // An empty PIN schedules nothing, and the dialog stays open.
        if (code.isEmpty()) return
        Timer().schedule(DisarmPinCodeSubmitTask(this), SecomZ1ModeChangeFragment.PIN_SUBMIT_DELAY_MS)
    }
}
