/*
 * Turns DeviceListFragment's timer callbacks into polling. Each tick reloads the learning device
 * list on the UI thread. A timeout stops both timers and shows the timeout dialog. Both callbacks
 * do nothing while the fragment has no activity.
 */
package com.garlenex.fourSecure.allDevicesTab

class UpdateTimerListener(private val fragment: DeviceListFragment) : DeviceListFragment.TimerManager.OnTimerManagerListener {

    /**
     * Stays true until the first tick's UI block runs, so that block passes true and later ticks
     * pass false.
     */
    var mIsFirstTime = true

    override fun onSchedule() {
        if (fragment.activity != null) {
            fragment.activity!!.runOnUiThread {
                fragment.getLearningDeviceList(mIsFirstTime)

                if (mIsFirstTime) {
                    mIsFirstTime = false
                }
            }
        }
    }

    override fun onTimeout() {
        if (fragment.activity != null) {
            // Both timers are stopped before the timeout dialog is posted to the UI thread.
            fragment.mRefreshAnimationTimer.stop()
            fragment.mUpdateTimer.stop()

            fragment.activity!!.runOnUiThread { fragment.mTimeoutDialog.show() }
        }
    }
}
