/*
 * Builds a Volley POST request that sends params as a form body and adds a bearer token header
 * only when the token is non-empty.
 */
package com.garlenex.fourSecure.command

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

object Command {
    // POST with form params; `command` is already a full URL (it starts with `prefix`)
    @JvmStatic
    fun makePostStringRequest(prefix: String, command: String, token: String, params: HashMap<String, String>,
                              listener: Response.Listener<String>, errorListener: Response.ErrorListener): Request<String> {
        val url = if (command.contains("://")) command else prefix + command
        return object : StringRequest(Request.Method.POST, url, listener, errorListener) {
            override fun getParams(): MutableMap<String, String> = params

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                if (token.isNotEmpty()) headers["Authorization"] = "Bearer $token"
                return headers
            }
        }
    }
}
