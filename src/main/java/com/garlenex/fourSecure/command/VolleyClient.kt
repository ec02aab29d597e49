/*
 * Logs a failed command as an error: the HTTP status and the body read as UTF-8 when a response
 * exists, else the error's string form.
 */
package com.garlenex.fourSecure.command

import com.android.volley.VolleyError
import com.garlenex.fourSecure.helpers.LogUtils

object VolleyClient {
    @JvmStatic
    fun handleVolleyClientError(command: String, error: VolleyError) {
        val response = error.networkResponse
        val detail = if (response != null) {
            "status=" + response.statusCode + " body=" + (response.data?.let { String(it, Charsets.UTF_8) } ?: "")
        } else {
            error.toString()
        }
        LogUtils.e("climax.4secure", "Command error: $command $detail")
    }
}
