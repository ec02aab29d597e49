package com.garlenex.fourSecure.drawerMenu.brpd

import android.bluetooth.le.ScanResult

class AddScannedDeviceRunnable(private val outer: BRPDScanCallback, private val result: ScanResult) : Runnable {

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
