/*
 * Turns a successful bind response into a local bind record for the current user and the fragment
 * held by outer, then closes that fragment's activity.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler

import org.json.JSONObject

class BindDeviceIdResponseListener(private val outer: BindDeviceIdOkListener, private val deviceId: String,
                           private val showProgressDialog: Boolean,
                           fragment: CommandFragment,
                           checkExt: Boolean)
    : VolleyResponseListener(fragment, checkExt)
{
    /**
     * The response JSON is not read: the record comes only from the global user id, the fragment's
     * MAC and name, the deviceId given at construction, and a constant 0.
     */
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val bindData = BRPDBindData(GlobalInfo.sUserID, outer.fragment.mDeviceMac, outer.fragment.mDeviceName, deviceId, 0)
        val bindDB = BRPDDatabaseHandler(outer.fragment.context)
        bindDB.addBind(bindData)
        // Finishing the hosting activity after the record is added closes the binding screen.
        outer.fragment.activity.finish()

    }
}
