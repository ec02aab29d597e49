/*
 * Forwards each call to android.util.Log at the same level, passing the text "null" whenever the
 * message is null.
 */
package com.garlenex.fourSecure.helpers

import android.util.Log

object LogUtils {
    fun v(tag: String, msg: String?) {
        Log.v(tag, msg ?: "null")
    }

    fun d(tag: String, msg: String?) {
        Log.d(tag, msg ?: "null")
    }

    fun i(tag: String, msg: String?) {
        Log.i(tag, msg ?: "null")
    }

    fun w(tag: String, msg: String?) {
        Log.w(tag, msg ?: "null")
    }

    fun e(tag: String, msg: String?) {
        Log.e(tag, msg ?: "null")
    }
}
