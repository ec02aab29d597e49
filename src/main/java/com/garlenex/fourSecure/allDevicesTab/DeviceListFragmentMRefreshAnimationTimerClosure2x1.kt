package com.garlenex.fourSecure.allDevicesTab

class DeviceListFragmentMRefreshAnimationTimerClosure2x1(internal val fragment: DeviceListFragment) : DeviceListFragment.TimerManager.OnTimerManagerListener {

    override fun onSchedule() {
        if (fragment.activity != null) {
            fragment.activity!!.runOnUiThread(DeviceListFragmentMRefreshAnimationTimerOnScheduleClosure2x1x1(this))
        }
    }

    override fun onTimeout() {

    }
}
