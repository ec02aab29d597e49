package com.garlenex.fourSecure.command

import com.android.volley.Response

import org.json.JSONObject

open class VolleyResponseListener(private val mReferencedFragment: CommandFragment?, private val mShowProgressDialog: Boolean) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {
        val fragment = mReferencedFragment
        if (mShowProgressDialog) {
            fragment?.clearCommandSentDialog()
        }
        if (fragment != null && fragment.isAdded && response != null) {
            onResponseExecute(response, fragment)
        }
    }

    open fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
    }
}
