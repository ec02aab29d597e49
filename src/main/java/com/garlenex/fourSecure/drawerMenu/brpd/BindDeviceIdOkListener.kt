package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.DialogInterface
import android.widget.EditText

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener

import org.json.JSONObject

class BindDeviceIdOkListener(val fragment: BindingFragment, private val deviceIDEditText: EditText) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val deviceId = deviceIDEditText.text.toString()
        val command = HomePortalCommands.BPDR_BIND_RF_POST

        val params = JSONObject()
        params.put("mac", fragment.mDeviceMac)
        params.put("device_id", deviceId)

        fragment.sendRESTCommand(command, GlobalInfo.sToken, params,
                BindDeviceIdResponseListener(this, deviceId, true, fragment, true),
                VolleyErrorListener(fragment, true, command), true, null)
    }
}
