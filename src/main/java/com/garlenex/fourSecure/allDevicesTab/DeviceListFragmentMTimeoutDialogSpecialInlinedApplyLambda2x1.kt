package com.garlenex.fourSecure.allDevicesTab

import android.content.DialogInterface

class DeviceListFragmentMTimeoutDialogSpecialInlinedApplyLambda2x1(private val fragment: DeviceListFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()

        // close the page
        fragment.activity!!.finish()
    }
}
