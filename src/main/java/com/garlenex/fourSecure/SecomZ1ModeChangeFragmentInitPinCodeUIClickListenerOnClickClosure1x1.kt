package com.garlenex.fourSecure

import java.util.TimerTask

class SecomZ1ModeChangeFragmentInitPinCodeUIClickListenerOnClickClosure1x1 internal constructor(private val listener: PinCodeUiClickListener) : TimerTask() {

    override fun run() {
        val act = listener.fragment.activity
        if (act != null) {
            act!!.runOnUiThread(object : Runnable {
                override fun run() {
                    // Dismiss the dialog.
                    listener.dialog.dismiss()

                    // Send a request
                    listener.fragment.doVerifyingPincode(listener.fragment.mCurrentAreaShown.toString(), listener.modeButton, listener.code)
                }
            })
        }
    }
}
