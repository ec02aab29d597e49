/*
 * Handles the server reply to a learning command for a DeviceListFragment. If
 * checkCommandResponseAndShowServerErrorToast returns true, activation starts the refresh
 * animation timer and the update timer with the fragment's update period. Deactivation stops both
 * timers and finishes the activity. A false check leaves the timers and the page unchanged.
 */
package com.garlenex.fourSecure.allDevicesTab

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class StartLearningResponseListener(
        private val fragment: DeviceListFragment,
        private val isActivated: Boolean,
        commandFragment: CommandFragment,
        showProgressDialog: Boolean
) : VolleyResponseListener(commandFragment, showProgressDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            if (isActivated) {
                // Both timers get the same period, UPDATE_PERIOD_IN_MS.
                fragment.mRefreshAnimationTimer.start(fragment.UPDATE_PERIOD_IN_MS)
                fragment.mUpdateTimer.start(fragment.UPDATE_PERIOD_IN_MS)
            } else if (!isActivated) {
                fragment.mRefreshAnimationTimer.stop()
                fragment.mUpdateTimer.stop()

                // close the page
                referencedFragment.activity!!.finish()
            }
        }
    }
}
