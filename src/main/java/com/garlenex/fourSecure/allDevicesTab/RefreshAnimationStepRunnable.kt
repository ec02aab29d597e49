/*
 * Runs one refresh animation step on the fragment, posted to the UI thread.
 */
package com.garlenex.fourSecure.allDevicesTab

class RefreshAnimationStepRunnable(private val timerListener: RefreshAnimationTimerListener) : Runnable {

    override fun run() {
        timerListener.fragment.showNextRefreshAnimationStep()
    }
}
