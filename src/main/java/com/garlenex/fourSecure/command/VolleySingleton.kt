package com.garlenex.fourSecure.command

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleySingleton private constructor(context: Context) {

    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }

    companion object {
        private var sInstance: VolleySingleton? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): VolleySingleton {
            return sInstance ?: VolleySingleton(context).also { sInstance = it }
        }
    }
}
