/*
 * Runs when the timer fires: it switches to the UI thread of the fragment's activity, dismisses
 * the listener's dialog, then sends the shown area, modeButton and code to doVerifyingPincode.
 */
package com.garlenex.fourSecure

import java.util.TimerTask

class DisarmPinCodeSubmitTask internal constructor(private val listener: DisarmPinCodeClickListener) : TimerTask() {

    override fun run() {
        val activity = listener.fragment.activity
        // With no activity attached, neither step runs.
        if (activity != null) {
            activity.runOnUiThread(object : Runnable {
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
