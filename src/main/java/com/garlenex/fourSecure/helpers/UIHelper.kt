/*
 * Helpers that use the application context from MyApplication.instance, so they work without an
 * activity. They cover resource lookups and toasts, keyboard and fragment handling, logout, and
 * readable names, icons and labels for a Device's type, area and zone. logout uses the shared
 * Volley queue so that the server logout is sent only after the requests already sent with the
 * current token.
 */
package com.garlenex.fourSecure.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.Spanned
import android.text.style.SubscriptSpan
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.models.Device

import org.json.JSONObject
import java.util.Collections

object UIHelper {

    private val appContext: Context
        get() = MyApplication.instance

    fun getResString(id: Int): String {
        return appContext.getString(id)
    }

    fun getStringResourceByName(name: String): String? {
        val id = appContext.resources.getIdentifier(name, "string", appContext.packageName)
        // getIdentifier returns 0 when no string resource has that name, and that case gives null.
        return if (id == 0) null else appContext.getString(id)
    }

    fun showToast(msg: String?) {
        Toast.makeText(appContext, msg ?: "", Toast.LENGTH_SHORT).show()
    }

    fun hideSoftKeyboard(activity: Activity?) {
        if (activity == null) return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // If no view has focus, the decor view's window token is used instead.
        val view = activity.currentFocus ?: activity.window.decorView
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun replaceFragmentWithAnimationNext(activity: SingleFragmentActivity, fragment: Fragment, tag: String? = null) {
        activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.fragment_container, fragment, tag)
                .commit()
    }

    // Ends the session on the server (after the requests already sent with it, e.g. marking events read, are answered),
    // forgets the token and goes back to the login screen
    fun logout(activity: SingleFragmentActivity?, x: Any?) {
        // The token is captured before sToken is cleared, so the header built later still carries
        // the old token.
        val token = GlobalInfo.sToken
        // With no token, nothing is sent to the server, but the token is still cleared and the
        // login screen is still opened.
        if (token.isNotEmpty()) {
            val request = object : JsonObjectRequest(Request.Method.POST, HomePortalCommands.AUTH_LOGOUT, JSONObject(),
                    Response.Listener<JSONObject> { }, Response.ErrorListener { }) {
                override fun getHeaders(): MutableMap<String, String> {
                    return hashMapOf("Authorization" to "Bearer $token")
                }
            }
            val queue = VolleySingleton.getInstance(appContext).requestQueue
            // the logout request itself stands in the set until every request sent with the token is in it, so that
            // one finishing meanwhile is still counted, and the set empties once
            val sent = Collections.synchronizedSet(HashSet<Request<*>>(listOf(request)))
            val listener = object : RequestQueue.RequestFinishedListener<Any> {
                override fun onRequestFinished(finished: Request<Any>) {
                    // remove returns false for requests that are not tracked, including the logout
                    // request itself when it finishes, so the logout is queued only once.
                    if (sent.remove(finished) && sent.isEmpty()) queue.add(request)
                }
            }
            queue.addRequestFinishedListener(listener)
            // The filter only records requests that carry the same bearer header and always
            // returns false, so nothing is cancelled.
            queue.cancelAll(RequestQueue.RequestFilter { if (it.headers["Authorization"] == "Bearer $token") sent.add(it); false })
            // Removes the logout placeholder from the set; if no other request is tracked, the set
            // is now empty and the logout is queued at once.
            @Suppress("UNCHECKED_CAST")
            listener.onRequestFinished(request as Request<Any>)
        }
        GlobalInfo.sToken = ""

        val context: Context = activity ?: appContext
        context.startActivity(LoginActivity.newIntent(context))
        activity?.finish()
    }

    fun mapTypeToReadableTypeNameByType(type: String): String {
        if (type == "device_type.brpd") {
            return getResString(R.string.v2_de_type_brpd)
        }
        val words = type.substringAfter("device_type.").replace('_', ' ').trim()
        // Words of up to four characters are upper-cased, so "bpm" becomes "BPM". Longer text only
        // gets a capital first letter, so "weight scale" becomes "Weight scale". A type without
        // the "device_type." prefix is used whole.
        return if (words.length <= 4) words.uppercase() else words.replaceFirstChar { it.uppercase() }
    }

    fun mapDeviceTypeToDeviceIconResourceID(type: String): Int {
        // The health device types share the healthcare tab icon; any other type, including a null
        // type passed as "", gets the generic device icon.
        return when (type) {
            "device_type.brpd" -> R.drawable.device_brdp
            "device_type.wtr", "device_type.bpm", "device_type.bgm", "device_type.bgpm",
            "device_type.weight_scale", "device_type.ear_thermometer", "device_type.pvt" -> R.drawable.tab_healthcare
            else -> R.drawable.tab_device
        }
    }

    fun mapTypeToDeviceIconResourceID(device: Device): Int {
        return mapDeviceTypeToDeviceIconResourceID(device.type ?: "")
    }

    fun getDeviceNameOrZone(device: Device): String {
        val name = device.name
        // A null or empty name falls back to the zone. For example, zone "5" gives the v2_zone
        // string, then a space, then "5".
        return if (!name.isNullOrEmpty()) name else getResString(R.string.v2_zone) + " " + device.zone
    }

    fun getAreaTypeString(device: Device): String {
        return getResString(R.string.v2_area) + " " + device.area + " / " + mapTypeToReadableTypeNameByType(device.type ?: "")
    }

    fun co2Text(): CharSequence {
        val text = SpannableString("CO2")
        text.setSpan(SubscriptSpan(), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }
}
