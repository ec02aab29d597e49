/*
 * The reload icon and view creation both call doGetCaptchaImage, and the submit button calls
 * doUserPostCaptcha. The image response stores its Set-Cookie header in mCookie, and the post
 * sends that value back as its Cookie header, so each answer goes out with the cookie of the
 * latest image. Both requests carry mTagString, so a reload cancels whatever is still pending. A
 * text watcher keeps submit enabled only while the input is non-empty.
 */
package com.garlenex.fourSecure.login

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

/*
 * Shows a captcha image for the current user and posts the typed captcha text
 * to restore the account; on success the user is sent back to the login screen.
 */
class LoginCaptchaFragment : CommandFragment() {
    private lateinit var mCaptchaInputEditText: EditText
    /**
     * This field is internal because the post's response listener updates it through the fragment
     * cast, not through this.
     */
    internal lateinit var mMessageTextView: TextView
    private lateinit var mCaptchaImage: ImageView
    private lateinit var mReloadButton: ImageView
    private lateinit var mSubmitButton: Button
    /**
     * The field is empty until an image response arrives, and every reload resets it.
     */
    internal var mCookie = ""

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflater is force-unwrapped, so a null inflater throws here.
        val v = inflater!!.inflate(R.layout.fragment_login_captcha, container, false)
        mSubmitButton = v.findViewById(R.id.submit_button)
        mCaptchaImage = v.findViewById(R.id.captcha_image)
        mReloadButton = v.findViewById(R.id.reload_button)
        mCaptchaInputEditText = v.findViewById(R.id.captcha_input)
        mMessageTextView = v.findViewById(R.id.message_text)


        mSubmitButton.setOnClickListener { doUserPostCaptcha() }
        mReloadButton.setOnClickListener { doGetCaptchaImage() }

        // The watcher is attached before doGetCaptchaImage clears the input, so that clearing
        // passes through it.
        initEditTextFields()

        doGetCaptchaImage()

        return v
    }

    private fun initEditTextFields() {
        mCaptchaInputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                resetLoginButtonEnabledState()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun resetLoginButtonEnabledState() {
        // Any text at all enables submit: "a" enables it and "" disables it.
        mSubmitButton.isEnabled = mCaptchaInputEditText.text.length > 0
    }

    private fun doGetCaptchaImage() {
        mCookie = ""
        // Cancelling by tag drops an older image request or a pending post. Because of the
        // isCanceled check below, a late, superseded image response cannot overwrite mCookie.
        VolleySingleton.getInstance(context).requestQueue.cancelAll(mTagString)
        mCaptchaImage.setImageBitmap(null)
        mCaptchaInputEditText.setText("")

        // ask the backend for a captcha image for this user

        var url = UIHelper.getResString(R.string.base_url)
        // The user id is URL-encoded as UTF-8 so characters such as spaces or '&' cannot break the
        // query string.
        url += "user/captcha?userid=" + URLEncoder.encode(GlobalInfo.sUserID, "UTF-8")

        val request = object : ImageRequest(
                url,
                Response.Listener<Bitmap> { response ->
                    if (response != null) {
                        // A null bitmap is ignored, and the image view stays blank.
                        mCaptchaImage.setImageBitmap(response)
                    }
                },
                0, 0, null, null,
                Response.ErrorListener { }) {

            // keep the session cookie so the captcha answer can be matched to this image
            override fun parseNetworkResponse(response: NetworkResponse): Response<Bitmap> {
                // A missing header stores "", and a canceled request leaves the newer request's
                // cookie untouched.
                if (!isCanceled) mCookie = response.headers?.get("Set-Cookie") ?: ""
                return super.parseNetworkResponse(response)
            }
        }
        request.setTag(mTagString)
        // Caching is off so that each reload fetches a new image and a new cookie.
        request.setShouldCache(false)

        VolleySingleton.getInstance(context).addToRequestQueue(request)

        LogUtils.d("climax.4secure", "Command sendCommand " + request.url)
    }

    private fun doUserPostCaptcha() {
        val jsonParams = JSONObject()
        try {
            jsonParams.put("captcha_text", mCaptchaInputEditText.text.toString())

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        var url = UIHelper.getResString(R.string.base_url)
        url += "user/captcha"

        val request = object : JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonParams,
                object : VolleyResponseListener(this, true) {

                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        LogUtils.d("climax.4secure", "Command response: " + responseJsonObject.toString())

                        // This cast holds because the listener was built with this fragment.
                        val fragment = referencedFragment as LoginCaptchaFragment

                        try {
                            // A missing "result" or "code" raises a JSONException, which is
                            // swallowed below, so nothing changes on screen.
                            if (responseJsonObject.getBoolean("result")) {
                                // Only codes "000" and "0" count as success. For example,
                                // {"result":true,"code":"000"} shows the dialog, while result true
                                // with any other code changes nothing.
                                if (responseJsonObject.getString("code") == "000" || responseJsonObject.getString("code") == "0") {
                                    val builder = AlertDialog.Builder(context)
                                    builder.setMessage(R.string.v2_mg_login_account_restored_ok)
                                    builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                                        //Yes button clicked
                                        val activity = this@LoginCaptchaFragment.activity
                                        val loginIntent = LoginActivity.newIntent(activity)
                                        // LoginActivity's intent clears the task, so this screen
                                        // does not remain behind the login screen.
                                        fragment.startNewActivity(true, loginIntent)
                                    }

                                    val dialog = builder.create()
                                    // The dialog cannot be dismissed by back or outside touches,
                                    // so OK is the only way out and it always leads to login.
                                    dialog.setCancelable(false)
                                    dialog.setCanceledOnTouchOutside(false)
                                    fragment.mDialogs.add(dialog)
                                    dialog.show()
                                }
                            } else {
                                // A rejected answer keeps the typed text and replaces the message
                                // with the captcha description in the wrongPW color.
                                fragment.mMessageTextView.setText(R.string.v2_login_captcha_description)
                                fragment.mMessageTextView.setTextColor(ContextCompat.getColor(context, R.color.wrongPW))
                            }
                        } catch (e: JSONException) {
                        }

                    }
                },
                object : VolleyErrorListener(this, true, url) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                }) {

            // send back the session cookie received with the captcha image
            override fun getHeaders(): MutableMap<String, String> {
                // These headers replace the request's defaults. If no image has loaded yet, the
                // Cookie header is sent as an empty string.
                val headers = HashMap<String, String>()
                headers["Cookie"] = mCookie
                return headers
            }
        }
        // The same tag as the image request lets a reload cancel a post that is still pending.
        request.setTag(mTagString)

        VolleySingleton.getInstance(context).addToRequestQueue(request)

        // The sent dialog appears only after the request is queued.
        showCommandSentDialog()
        LogUtils.d("climax.4secure", "Command sendCommand " + request.url + jsonParams.toString())
    }

    companion object {

        fun newInstance(): LoginCaptchaFragment {
            return LoginCaptchaFragment()
        }
    }
}
