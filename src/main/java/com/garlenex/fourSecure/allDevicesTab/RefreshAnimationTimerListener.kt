/*
 * Each timer tick runs one refresh animation step on the fragment's UI thread, skipping ticks
 * while the fragment has no activity; timeouts do nothing.
 */
package com.garlenex.fourSecure.allDevicesTab

class RefreshAnimationTimerListener(internal val fragment: DeviceListFragment) : DeviceListFragment.TimerManager.OnTimerManagerListener {

    override fun onSchedule() {
        if (fragment.activity != null) {
            fragment.activity!!.runOnUiThread(RefreshAnimationStepRunnable(this))
        }
    }

    override fun onTimeout() {

    }
}
