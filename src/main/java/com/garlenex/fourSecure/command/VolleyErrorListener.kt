/*
 * Handles a Volley error for a command: clears the fragment's progress dialog when asked to, logs
 * the error through VolleyClient, then lets subclasses react in onErrorExecute, which does nothing
 * by default.
 */
package com.garlenex.fourSecure.command

import com.android.volley.Response
import com.android.volley.VolleyError

open class VolleyErrorListener(private val mReferencedFragment: CommandFragment?, private val mShowProgressDialog: Boolean, private val mCommandName: String) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        val fragment = mReferencedFragment
        if (mShowProgressDialog) {
            fragment?.clearCommandSentDialog()
        }
        val volleyError = error ?: VolleyError()
        VolleyClient.handleVolleyClientError(mCommandName, volleyError)
        // Subclass code runs only while the fragment is added.
        if (fragment != null && fragment.isAdded) {
            onErrorExecute(volleyError, fragment)
        }
    }

    open fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
