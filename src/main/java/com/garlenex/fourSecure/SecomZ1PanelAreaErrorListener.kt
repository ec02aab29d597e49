/*
 * Logs a failed PANEL_AREA request of the Secom Z1 home fragment as a warning and does nothing
 * else, so GlobalInfo.sAreaInfo and the areas in the mode-change fragment keep their last values.
 */
package com.garlenex.fourSecure

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.LogUtils

/** PANEL_AREA error: the areas kept so far stay shown. */
class SecomZ1PanelAreaErrorListener(fragment: SecomZ1HomeFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(fragment, showProgressDialog, commandName) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        LogUtils.w("climax.4secure", "[SecomZ1HomeFragment] area request failed: " + volleyError.toString())
    }
}
