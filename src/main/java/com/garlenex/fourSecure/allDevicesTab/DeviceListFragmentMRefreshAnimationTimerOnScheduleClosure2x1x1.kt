package com.garlenex.fourSecure.allDevicesTab

class DeviceListFragmentMRefreshAnimationTimerOnScheduleClosure2x1x1(private val outer: DeviceListFragmentMRefreshAnimationTimerClosure2x1) : Runnable {

    override fun run() {
        outer.fragment.showNextRefreshAnimationStep()
    }
}
