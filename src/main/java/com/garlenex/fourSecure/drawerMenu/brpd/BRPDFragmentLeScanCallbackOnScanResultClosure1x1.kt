package com.garlenex.fourSecure.drawerMenu.brpd

import android.bluetooth.le.ScanResult

class BRPDFragmentLeScanCallbackOnScanResultClosure1x1(private val outer: BRPDFragmentLeScanCallbackClosure, private val result: ScanResult) : Runnable {

    override fun run() {
        val fragment = outer.fragment
        val device = result.device
        if (!fragment.mScanDevices.contains(device)) {
            fragment.mScanDevices.add(device)
            fragment.mScanAdapter.setData(fragment.mScanDevices)
            fragment.mScanAdapter.notifyDataSetChanged()
        }
    }
}
