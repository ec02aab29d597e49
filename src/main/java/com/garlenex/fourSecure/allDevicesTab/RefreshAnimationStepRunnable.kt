package com.garlenex.fourSecure.allDevicesTab

class RefreshAnimationStepRunnable(private val outer: RefreshAnimationTimerListener) : Runnable {

    override fun run() {
        outer.fragment.showNextRefreshAnimationStep()
    }
}
