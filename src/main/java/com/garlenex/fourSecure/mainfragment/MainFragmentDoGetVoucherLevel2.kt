/*
 * Error callback for a Volley request. When the failed response carries a body, the body is parsed
 * as a JSON object, and if it holds both a code and a message, that message is shown as a toast.
 * Errors with no response, no body, a non-JSON body, or a missing key show nothing.
 */
package com.garlenex.fourSecure.mainfragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class MainFragmentDoGetVoucherLevel2(private val mainFragment: MainFragment, private val showProgressDialog: Boolean, private val command: String, fragment:CommandFragment, flag:Boolean, tag:String):VolleyErrorListener(fragment, flag, tag)
{
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment:CommandFragment)
    {
        if(volleyError.networkResponse != null && volleyError.networkResponse.data != null)
        {
            // Kotlin's String(ByteArray) decodes the raw body bytes as UTF-8.
            val strVolleyError = String(volleyError.networkResponse.data)
            // a body that is not JSON (e.g. from a proxy) carries no code to show
            val mapData = try { Gson().fromJson(strVolleyError, Map::class.java) } catch (e: JsonSyntaxException) { null }
            // Both keys must be present; a body holding only a message is ignored.
            if (mapData != null && mapData.containsKey("code") && mapData.containsKey("message"))
            {
                // These casts throw if either value is not a JSON string, for example a numeric
                // code, which Gson reads as a Double.
                val errorCode = mapData["code"] as String
                val msg = mapData["message"] as String
                when (errorCode)
                {
                    "030" ->
                    {
                        UIHelper.showToast(msg)
                    }
                    else ->
                    {
                        UIHelper.showToast(msg)
                    }
                }
            }
        }
    }
}
