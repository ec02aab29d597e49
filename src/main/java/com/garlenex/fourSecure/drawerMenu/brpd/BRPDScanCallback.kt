/*
 * Passes each BLE scan result to BRPDFragment by posting an AddScannedDeviceRunnable, built with
 * this callback and the result, onto the fragment's activity UI thread. Failure and batch
 * callbacks only defer to ScanCallback.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class BRPDScanCallback(internal val fragment: BRPDFragment) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {

        fragment.activity.runOnUiThread(AddScannedDeviceRunnable(this, result))
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        super.onBatchScanResults(results)
    }
}
