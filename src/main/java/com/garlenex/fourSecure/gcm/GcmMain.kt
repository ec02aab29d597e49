/*
 * Keeps one registration id per install, a random UUID saved in shared preferences, and posts it
 * to the server as the user's mobile token. openGCM must run before regMobileToken, because
 * openGCM stores both the context and the id on the one eagerly built instance. If either is
 * missing, regMobileToken returns without sending anything. The server's reply is only logged, so
 * a failed registration changes no state.
 */
package com.garlenex.fourSecure.gcm

import android.content.Context

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.LogUtils

import org.json.JSONObject

import java.util.UUID

class GcmMain private constructor() {

    private var mContext: Context? = null
    private var mRegistrationId = ""

    // Takes the registration id kept from an earlier start, or registers a new one.
    fun openGCM(context: Context): Boolean {
        // Stores the application context rather than the caller's, so the long-lived singleton
        // does not hold an Activity.
        mContext = context.applicationContext
        // This preference file is also the one HAFragment reads its startup page from.
        val pref = context.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        // The platform may return null here, so null is treated like an empty string.
        var id = pref.getString(PREF_KEY_REGISTRATION_ID, "") ?: ""
        if (id.isEmpty()) {
            // A new id is made only when none is saved, so the same id survives restarts until the
            // app's preferences are cleared.
            id = UUID.randomUUID().toString()
            pref.edit().putString(PREF_KEY_REGISTRATION_ID, id).apply()
        }
        mRegistrationId = id
        // Always returns true; no path here reports failure.
        return true
    }

    companion object {
        private const val PREF_KEY_REGISTRATION_ID = "gcm_registration_id"
        private val sInstance = GcmMain()

        @JvmStatic
        fun getInstance(): GcmMain = sInstance

        // Sends the registration id to the server for the logged-in user.
        @JvmStatic
        fun regMobileToken() {
            val context = sInstance.mContext ?: return
            if (sInstance.mRegistrationId.isEmpty()) return
            val params = JSONObject()
            // Request body: {"token": <registration id>, "os": "android"}.
            params.put("token", sInstance.mRegistrationId)
            params.put("os", "android")
            val request = object : JsonObjectRequest(Request.Method.POST, HomePortalCommands.AUTH_MOBILE_TOKEN, params,
                    Response.Listener<JSONObject> { LogUtils.d("climax.4secure", "[GcmMain] mobile token registered") },
                    Response.ErrorListener { error -> LogUtils.w("climax.4secure", "[GcmMain] mobile token failed: " + error.toString()) }) {
                // Volley asks for headers when it runs the request, so the token used is the value
                // of GlobalInfo.sToken at that moment.
                override fun getHeaders(): MutableMap<String, String> = hashMapOf("Authorization" to "Bearer " + GlobalInfo.sToken)
            }
            VolleySingleton.getInstance(context).addToRequestQueue(request)
        }
    }
}
