/*
 * Adds periodic refreshes of panel-online, unread-event and rooms data to a command fragment. Each
 * polling runnable runs on the main thread every 10 s and asks its data center for an update only
 * while the fragment is added and its listener is set. It reposts itself either way, and every
 * chain ends when the view or the fragment is destroyed.
 */
package com.garlenex.fourSecure.command

import android.os.Handler
import android.os.Looper

import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.models.RoomsCenter

open class PollingCommandFragment : CommandFragment() {

    var mPanelOnlineListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mEventUreadOnlineListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mRoomsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mDevicesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null

    private val mPollingHandler = Handler(Looper.getMainLooper())

    /**
     * The listener is read on each tick, so setting or clearing it later changes whether requests
     * go out, without restarting the chain.
     */
    private val mPanelOnlinePolling: Runnable = object : Runnable {
        override fun run() {
            val listener = mPanelOnlineListener
            if (isAdded && listener != null) {
                PanelOnlineCenter.getInstace().requestDataUpdate(null, this@PollingCommandFragment, listener, false)
            }
            // Reposting even after a skipped tick keeps the chain alive while the fragment is
            // detached.
            mPollingHandler.postDelayed(this, POLLING_INTERVAL_MS)
        }
    }

    private val mEventUnreadPolling: Runnable = object : Runnable {
        override fun run() {
            val listener = mEventUreadOnlineListener
            if (isAdded && listener != null) {
                EventUnreadCenter.getInstace().requestDataUpdate(null, this@PollingCommandFragment, listener, false)
            }
            mPollingHandler.postDelayed(this, POLLING_INTERVAL_MS)
        }
    }

    private val mRoomsPolling: Runnable = object : Runnable {
        override fun run() {
            val listener = mRoomsCenterListener
            if (isAdded && listener != null) {
                RoomsCenter.getInstace().requestDataUpdate(null, this@PollingCommandFragment, listener, false)
            }
            mPollingHandler.postDelayed(this, POLLING_INTERVAL_MS)
        }
    }

    private fun startPeriodically(polling: Runnable) {
        // Removing first keeps repeated starts from running two chains; the first request comes 10
        // s after the start, not at once.
        mPollingHandler.removeCallbacks(polling)
        mPollingHandler.postDelayed(polling, POLLING_INTERVAL_MS)
    }

    fun startPollingPanelOnlineCenterPeriodically(x: Any?) {
        startPeriodically(mPanelOnlinePolling)
    }

    fun startPollingEventUnreadCenterPeriodically(x: Any?) {
        startPeriodically(mEventUnreadPolling)
    }

    fun stopPollingEventUnreadCenterPeriodically() {
        mPollingHandler.removeCallbacks(mEventUnreadPolling)
    }

    fun startPollingRoomsCenterPeriodically(x: Any?) {
        startPeriodically(mRoomsPolling)
    }

    override fun onDestroyView() {
        // Removes every pending poll on this handler, stopping all three chains at once.
        mPollingHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        mPollingHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val POLLING_INTERVAL_MS = 10000L
    }
}
