package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Base of the *Center singletons: loads the centre's data from its endpoint through the given
 * fragment and tells the listener whether the update succeeded.
 */
abstract class DataCenter {

    interface OnDataCenterUpdatedListener {
        fun onDataUpdatedSuccessful()
        fun onDataUpdatedSuccessfulForControl()
        fun onDataUpdatedFailed()
    }

    /** The HomePortalCommands constant this centre reads. */
    protected abstract fun getCommand(): String

    /** Takes the centre's data from a successful reply. */
    @Throws(JSONException::class)
    protected abstract fun parseResponse(responseJsonObject: JSONObject)

    /** Called when an update failed; [volleyError] is null when the server answered `result` false. */
    protected open fun onUpdateFailed(volleyError: VolleyError?) {}

    /**
     * Sends getCommand() with the token and an empty body; each reply calls exactly one of
     * onDataUpdatedSuccessful or onDataUpdatedFailed.
     */
    open fun requestDataUpdate(x: Any?, fragment: CommandFragment, listener: OnDataCenterUpdatedListener, showProgressDialog: Boolean) {
        val command = getCommand()
        fragment.sendRESTCommand(command, GlobalInfo.sToken, JSONObject(),
                object : VolleyResponseListener(fragment, showProgressDialog) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // A missing or false "result" takes the same failure path as a parse
                        // error.
                        if (responseJsonObject.optBoolean("result")) {
                            try {
                                parseResponse(responseJsonObject)
                                listener.onDataUpdatedSuccessful()
                                // Skips the failure calls below.
                                return
                            } catch (e: JSONException) {
                                // A parse error is logged and then reported as a failure with a
                                // null error, as if the server had refused.
                                LogUtils.e("climax.4secure", "[" + this@DataCenter.javaClass.simpleName + "] " + e.message)
                            }
                        }
                        onUpdateFailed(null)
                        listener.onDataUpdatedFailed()
                    }
                },
                object : VolleyErrorListener(fragment, showProgressDialog, command) {
                    // Network and HTTP errors pass their VolleyError on, so onUpdateFailed can
                    // tell them apart from a refusal.
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        onUpdateFailed(volleyError)
                        listener.onDataUpdatedFailed()
                    }
                },
                showProgressDialog, null)
    }
}
