/*
 * Reads an account form, checks it in a fixed order, and on success sends id, password,
 * confirmation, mail and MAC as a REGISTER_PANEL request through CommandFragment's
 * sendRESTCommand. The reply goes to RegisterPanelResponseListener. A failure that carries a
 * response body shows that body's message as a toast. A forwarded back key opens a confirm dialog,
 * tracked in mDialogs, whose Yes finishes the activity.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

// Step 2 of the new-user wizard: the account form, registered together with the device's MAC.
class RegisterUserFragment2 : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every id looked up here and in doRegisterPanel must exist in this layout, or the call on
        // the null result throws.
        val v = inflater!!.inflate(R.layout.fragment_new_user_setup2, container, false)
        // Passes the root view so the fields are read at click time.
        v.findViewById<Button>(R.id.next_button).setOnClickListener { doRegisterPanel(v) }
        return v
    }

    private fun doRegisterPanel(v: View) {
        val userId = v.findViewById<EditText>(R.id.userid_editText).text.toString().trim()
        // User id, email and MAC are trimmed, but both passwords are kept exactly as typed, spaces
        // included, and compared that way.
        val password = v.findViewById<EditText>(R.id.password_editText).text.toString()
        val passwordConfirm = v.findViewById<EditText>(R.id.password_confirm_editText).text.toString()
        val email = v.findViewById<EditText>(R.id.email_editText).text.toString().trim()
        val mac = v.findViewById<EditText>(R.id.mac_editText).text.toString().trim()

        // The first failing check wins, so one toast names one problem; e.g. an empty user id is
        // reported even when the passwords also differ.
        val error = when {
            userId.isEmpty() -> R.string.v2_mg_required_userid
            password.isEmpty() -> R.string.v2_mg_required_pw
            // Comes before the email checks, so a mismatch is reported even when email is empty;
            // an empty confirmation fails here.
            password != passwordConfirm -> R.string.v2_mg_pw_wrong
            email.isEmpty() -> R.string.v2_mg_required_email
            !Helper.isEmailValid(email) -> R.string.v2_mg_invalid_format_email
            // The MAC is only checked for being blank; its format is not checked here.
            mac.isEmpty() -> R.string.v2_mg_required_cannot_be_blank
            else -> 0
        }
        // 0 means no error, since a string resource id is never 0.
        if (error != 0) {
            UIHelper.showToast(getString(error))
            return
        }

        val params = JSONObject()
        // put with string values cannot hit the non-finite-number case; the catch only logs, and
        // the request is still sent.
        try {
            params.put("id", userId)
            params.put("passwd", password)
            params.put("passwd_confirm", passwordConfirm)
            params.put("mail", email)
            params.put("mac", mac)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val command = HomePortalCommands.REGISTER_PANEL
        sendRESTCommand(command, null, params, RegisterPanelResponseListener(this, this, true),
                object : VolleyErrorListener(this, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // With no networkResponse nothing is shown here, since there is no body to
                        // read.
                        val data = volleyError.networkResponse?.data ?: return
                        try {
                            // String(data) decodes as UTF-8; a body that is not JSON ends in the
                            // catch and is only logged.
                            UIHelper.showToast(JSONObject(String(data)).optString("message"))
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }, true, null)
    }

    // The back key, forwarded by RegisterUserActivity (BP flavor): ask before leaving the wizard.
    fun registerKeyDown(keyCode: Int) {
        // Other keys return at once without showing anything.
        if (keyCode != KeyEvent.KEYCODE_BACK) return
        // context!! throws if the fragment is detached when the key arrives.
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("")
        builder.setMessage(R.string.v2_wifi_wizard_exit_alert)
        // Only a positive button: leaving the dialog any other way keeps the wizard open.
        builder.setPositiveButton(R.string.v2_yes) { _, _ -> activity!!.finish() }
        val dialog = builder.create()
        mDialogs.add(dialog)
        dialog.show()
    }

    companion object {
        fun newInstance(): RegisterUserFragment2 {
            return RegisterUserFragment2()
        }
    }
}
