/*
 * When a PANEL_AREA reply passes the shared response check, its data array replaces
 * GlobalInfo.sAreaInfo, and the home fragment's mode-change fragment, if there is one, re-reads it
 * through updateAreas.
 */
package com.garlenex.fourSecure

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONArray
import org.json.JSONObject

/** PANEL_AREA reply: keeps the panel's areas in GlobalInfo.sAreaInfo and shows them in the mode-change part. */
class SecomZ1PanelAreaResponseListener(private val fragment: SecomZ1HomeFragment, showProgressDialog: Boolean) : VolleyResponseListener(fragment, showProgressDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            // A reply without "data" stores an empty array; updateAreas then finds no areas and
            // keeps the area that is shown.
            GlobalInfo.sAreaInfo = responseJsonObject.optJSONArray("data") ?: JSONArray()
            fragment.mModeChangeFragment?.updateAreas()
        }
    }
}
