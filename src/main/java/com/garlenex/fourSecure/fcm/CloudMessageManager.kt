/*
 * Registers this installation with the server for push messages. getToken supplies a per-install
 * identifier from the preferences. sendRegistrationToServer posts it, with the os name, to
 * AUTH_MOBILE_TOKEN on the shared Volley queue and only logs the outcome. A single eagerly created
 * instance, reached through getInstance, serves every caller.
 */
package com.garlenex.fourSecure.fcm

import android.content.Context

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.LogUtils

import org.json.JSONObject

import java.util.UUID

class CloudMessageManager private constructor() {

    // The push token of this installation: kept in the preferences, created on first use.
    private fun getToken(context: Context): String {
        val pref = context.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        // A missing value reads as empty, which marks the token as not yet created.
        var token = pref.getString(PREF_KEY_FCM_TOKEN, "") ?: ""
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString()
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the token, so a later call returns the same value.
            pref.edit().putString(PREF_KEY_FCM_TOKEN, token).apply()
        }
        return token
    }

    fun sendRegistrationToServer() {
        val context = MyApplication.instance
        val params = JSONObject()
        params.put("token", getToken(context))
        params.put("os", "android")
        val request = object : JsonObjectRequest(Request.Method.POST, HomePortalCommands.AUTH_MOBILE_TOKEN, params,
                Response.Listener<JSONObject> { LogUtils.d("climax.4secure", "[CloudMessageManager] token registered") },
                Response.ErrorListener { error -> LogUtils.w("climax.4secure", "[CloudMessageManager] token registration failed: " + error.toString()) }) {
            // Volley asks for the headers when it sends the request, so the bearer token is
            // whatever GlobalInfo.sToken holds at that moment.
            override fun getHeaders(): MutableMap<String, String> = hashMapOf("Authorization" to "Bearer " + GlobalInfo.sToken)
        }
        VolleySingleton.getInstance(context).addToRequestQueue(request)
    }

    companion object {
        private const val PREF_KEY_FCM_TOKEN = "fcm_token"
        private val sInstance = CloudMessageManager()

        @JvmStatic
        fun getInstance(): CloudMessageManager = sInstance
    }
}
