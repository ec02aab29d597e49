/*
 * Base for fragments that talk to the server over Volley. sendRESTCommand takes the HTTP method
 * from which HomePortalCommands constant it gets, fills URL placeholders from params and global
 * state, adds the bearer token and queues a JSON request tagged with this instance. A 401 on a
 * request that carried a token notifies the registered token-expiration listeners once. The class
 * also owns the progress dialog and the dialogs subclasses add to mDialogs, and onDestroy
 * dismisses them all.
 */
package com.garlenex.fourSecure.command

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

import java.util.IdentityHashMap
import java.util.Locale

abstract class CommandFragment : BaseFragment() {

    interface TokenExpirationListener {
        fun onTokenExpired()
    }

    val mDialogs: MutableList<Dialog> = ArrayList()
    /**
     * Class name plus identity hash; every request this instance sends carries it as its tag.
     */
    val mTagString: String = javaClass.name + "@" + System.identityHashCode(this)
    private var mCommandSentDialog: ProgressDialog? = null

    fun sendRESTCommand(command: String, token: String?, params: JSONObject?, postResponseListener: VolleyResponseListener,
                        postErrorListener: VolleyErrorListener, requireProgressDialog: Boolean, fragmentTag: String?) {
        val method = methodOf(command, params)
        val url = fillPlaceholders(command, params)
        // Only POST and PUT carry a body, an empty object when params is null; for GET and DELETE,
        // params reach the server only through the URL placeholders.
        val body = if (method == Request.Method.POST || method == Request.Method.PUT) (params ?: JSONObject()) else null

        val request = object : JsonObjectRequest(method, url, body, postResponseListener, Response.ErrorListener { error ->
            postErrorListener.onErrorResponse(error)
            // The caller's error listener runs first; a 401 then counts as an expired token only
            // when a token was sent.
            if (error?.networkResponse?.statusCode == 401 && !token.isNullOrEmpty()) {
                notifyTokenExpired()
            }
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                if (!token.isNullOrEmpty()) headers["Authorization"] = "Bearer $token"
                return headers
            }
        }
        request.setTag(mTagString)
        // A 15 s timeout with no retry, so each call makes at most one attempt.
        request.setRetryPolicy(DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 0, 1f))
        request.setShouldCache(false) // live state: never staged behind, or answered from, a cached reply of the same URL

        if (requireProgressDialog) {
            showCommandSentDialog()
        }
        // The application context is used when the fragment is detached, so a command can still be
        // queued.
        VolleySingleton.getInstance(context ?: MyApplication.instance).addToRequestQueue(request)
        LogUtils.d("climax.4secure", "Command sendCommand " + methodName(method) + " " + url + " " + (body?.toString() ?: ""))
    }

    fun startNewActivity(finishCurrentActivity: Boolean, intent: Intent) {
        val activity = activity ?: return
        activity.startActivity(intent)
        if (finishCurrentActivity) {
            activity.finish()
        }
    }

    fun finishCurrentActivity() {
        activity?.finish()
    }

    fun showCommandSentDialog() {
        val activity = activity ?: return
        // At most one progress dialog is open at a time, and none is shown on a finishing
        // activity.
        if (mCommandSentDialog?.isShowing == true || activity.isFinishing) return
        val dialog = ProgressDialog(activity)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        mCommandSentDialog = dialog
        dialog.show()
    }

    fun clearCommandSentDialog() {
        mCommandSentDialog?.dismiss()
        mCommandSentDialog = null
    }

    override fun onDestroy() {
        clearCommandSentDialog()
        // Dialogs that subclasses added to mDialogs close with the fragment, so none outlives it.
        for (dialog in mDialogs) {
            dialog.dismiss()
        }
        mDialogs.clear()
        super.onDestroy()
    }

    private fun fillPlaceholders(command: String, params: JSONObject?): String {
        if (!command.contains("{")) return command
        val name = commandNames()[command]
        // {id} is the room_id param for a ROOM_ constant that has one, else the panel MAC; for
        // example a ROOM_ constant with room_id "7" gives "7". Constants are looked up by
        // identity, so an equal string not taken from HomePortalCommands has no name and gets the
        // panel MAC.
        val id = if (name != null && name.startsWith("ROOM_") && params != null && params.has("room_id"))
            params.optString("room_id") else GlobalInfo.sMacID
        val userId = if (params != null && params.has("user_id")) params.optString("user_id") else GlobalInfo.sId
        // Only these five placeholders are replaced; the values are percent-encoded, except the
        // language code and "android".
        return command
                .replace("{id}", Uri.encode(id))
                .replace("{panelId}", Uri.encode(GlobalInfo.sMacID))
                .replace("{userId}", Uri.encode(userId))
                .replace("{Lang}", Locale.getDefault().language)
                .replace("{os}", "android")
    }

    companion object {
        private const val REQUEST_TIMEOUT_MS = 15000

        private val sTokenExpirationListeners = ArrayList<TokenExpirationListener>()

        // Constants that carry no verb in their name but write
        private val POST_COMMANDS = setOf("AUTH_LOGIN", "AUTH_LOGOUT", "AUTH_MOBILE_TOKEN", "REGISTER_PANEL", "REGISTER_FORGOT",
                "REGISTER_IPCAM", "PANEL_DEVICES_NAME", "PANEL_READY", "PANEL_DEVICE_CONTROL", "PANEL_PRIVATE_GROUP_CHANGE",
                "USER_PUSHED", "USER_MAIL_REPORT", "USER_SMS_REPORT", "EVENT_READ_ALL", "EVENT_READ", "SCAIP_REGISTER",
                "HA_SCENE_APPLY", "HA_RULE_ENABLE", "PIN_CODE_ADD", "PIN_CODE_BIND_FP", "DEVICE_WSS_CONTROL", "DEVICE_WSS_SET",
                "DEVICE_UPIC5_CONTROL", "IPCAM_SPEAK_OP", "IPCAM_ANSWER", "IPCAM_HANGUP", "IPCAM_RECORD_VIDEO_CONTROL",
                "IPCAM_NIGHT_MODE")
        private val PUT_COMMANDS = setOf("USER_PASSWORD", "USER_CHANGE_ROLE")

        private var sCommandNames: IdentityHashMap<String, String>? = null

        // Every HomePortalCommands constant, by identity, to its name
        @Synchronized
        private fun commandNames(): IdentityHashMap<String, String> {
            sCommandNames?.let { return it }
            val names = IdentityHashMap<String, String>()
            for (m in HomePortalCommands::class.java.declaredMethods) {
                // Each no-argument String getter of HomePortalCommands except getCommandPrefix is
                // called once, and its name without "get" becomes the value, so getIPCAM_ANSWER
                // maps its URL to "IPCAM_ANSWER". Identity keys keep constants with equal text as
                // separate entries.
                if (m.parameterTypes.isEmpty() && m.returnType == String::class.java && m.name.startsWith("get") && m.name != "getCommandPrefix") {
                    names[m.invoke(HomePortalCommands) as String] = m.name.substring(3)
                }
            }
            sCommandNames = names
            return names
        }

        private fun methodOfName(name: String): Int = when {
            // DELETE is tested before PUT and POST, so a name that matches several rules takes the
            // first one, e.g. "X_DELETE_POST" is DELETE; names that match none, such as
            // IPCAM_DEVICE, are GET.
            name.endsWith("_DELETE") || name.contains("_DELETE_") -> Request.Method.DELETE
            name.endsWith("_PUT") || name.startsWith("PUT_") || name in PUT_COMMANDS -> Request.Method.PUT
            name.endsWith("_POST") || name.startsWith("POST_") || name.contains("_POST_") || name in POST_COMMANDS -> Request.Method.POST
            else -> Request.Method.GET
        }

        // The HTTP method comes from which constant was passed; an URL not from HomePortalCommands
        // (or one whose text several constants share with different methods) falls back on the params
        private fun methodOf(command: String, params: JSONObject?): Int {
            val names = commandNames()
            names[command]?.let { return methodOfName(it) }
            // Equal-text entries give a method only when they all agree; no entries, or entries
            // that disagree, fall back to POST for non-empty params and to GET otherwise.
            val methods = names.entries.filter { it.key == command }.map { methodOfName(it.value) }.toSet()
            if (methods.size == 1) return methods.first()
            return if (params != null && params.length() > 0) Request.Method.POST else Request.Method.GET
        }

        private fun methodName(method: Int): String = when (method) {
            Request.Method.POST -> "POST"
            Request.Method.PUT -> "PUT"
            Request.Method.DELETE -> "DELETE"
            else -> "GET"
        }

        fun checkCommandResponseAndShowServerErrorToast(responseJsonObject: JSONObject): Boolean {
            val code = responseJsonObject.optString("code", "000")
            // A missing code counts as "000", so {"result":true} passes, while result true with
            // code "101" fails and shows the message as a toast if there is one.
            if (responseJsonObject.optBoolean("result", false) && (code == "000" || code == "0")) {
                return true
            }
            val message = responseJsonObject.optString("message", "")
            if (message.isNotEmpty()) {
                UIHelper.showToast(message)
            }
            return false
        }

        fun addUniqueTokenExpirationListener(listener: TokenExpirationListener) {
            synchronized(sTokenExpirationListeners) {
                // At most one listener per class: registering again replaces the earlier instance
                // of the same class.
                sTokenExpirationListeners.removeAll { it.javaClass == listener.javaClass }
                sTokenExpirationListeners.add(listener)
            }
        }

        private fun notifyTokenExpired() {
            val listeners = synchronized(sTokenExpirationListeners) {
                // The list is emptied under the lock, so each registration fires once and must
                // then be renewed. Listeners run outside the lock, so they can re-register without
                // blocking, and a RuntimeException in one is logged without stopping the rest.
                val copy = ArrayList(sTokenExpirationListeners)
                sTokenExpirationListeners.clear()
                copy
            }
            for (listener in listeners) {
                try {
                    listener.onTokenExpired()
                } catch (e: RuntimeException) {
                    LogUtils.w("climax.4secure", "[CommandFragment] token expiration listener failed: $e")
                }
            }
        }
    }
}
