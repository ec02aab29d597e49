/*
 * Shows a password-recovery screen that takes a username and sends it as the "id" field of a
 * REGISTER_FORGOT REST command. The view is inflated in onCreateView, which hides the host
 * activity's toolbar, fills in the version label and wires a text watcher and the send button.
 * Success responses go to ForgetPasswordResponseListener, and any request error shows a
 * user-not-found toast.
 */
package com.garlenex.fourSecure.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class LoginForgetPasswordFragment : CommandFragment() {

    private lateinit  var mSendButton: Button
    private lateinit var mUsernameEditText: EditText

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as SingleFragmentActivity).hideToolbar(true)

        // The non-null assertion throws if the framework passes a null inflater.
        val v = inflater!!.inflate(R.layout.fragment_login_forget_password, container, false)

        // The watcher added here reads mSendButton, which is only assigned below, so this relies
        // on no text change arriving before onCreateView finishes.
        this.initEditTextFields(v)

        mSendButton = v.findViewById(R.id.submit_button)
        // The root view is passed so doSendEmail can look up the username field again, rather than
        // using mUsernameEditText.
        mSendButton.setOnClickListener { doSendEmail(v) }

        val versionTextView = v.findViewById(R.id.version_text_view) as TextView
        versionTextView.text = Helper.getVersion()

        return v
    }

    private fun initEditTextFields(v: View) {
        mUsernameEditText = v.findViewById(R.id.username_text_field)
        mUsernameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override
            fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                resetLoginButtonEnabledState()
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    private fun resetLoginButtonEnabledState() {
        // Sending is possible only while at least one character is entered.
        mSendButton.isEnabled = mUsernameEditText.text.length > 0
    }

    private fun doSendEmail(v: View) {
        val emailEditText = v.findViewById(R.id.username_text_field) as EditText

        // Encodes the text to UTF-8 and decodes it back, so well-formed text comes out unchanged.
        val id = emailEditText.text.toString().toByteArray(Charsets.UTF_8).toString(Charsets.UTF_8)

        val params = JSONObject()
        try {
            params.put("id", id)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.REGISTER_FORGOT, null, params, ForgetPasswordResponseListener(this, this, true),
                object : VolleyErrorListener(this, true, HomePortalCommands.REGISTER_FORGOT) {
                    // Every error for this command is reported as a user that does not exist,
                    // whatever the actual cause.
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        val m = UIHelper.getResString(R.string.v2_mg_user_not_exist)
                        UIHelper.showToast(m)
                    }
                }, true, null)
    }

    companion object {

        fun newInstance(): LoginForgetPasswordFragment {
            return LoginForgetPasswordFragment()
        }
    }
}
