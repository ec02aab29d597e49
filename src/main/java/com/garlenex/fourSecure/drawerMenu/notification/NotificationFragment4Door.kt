/*
 * Shows push and email report switches, loads their state from the server when the view is built,
 * and sends a new level each time a switch is tapped. onCreateView wires the click listeners and
 * then fires the settings request. Its response handler turns a switch on only when the stored
 * code is "3". A tap reads the switch's already-toggled state and sends "3" or "0". Push goes
 * through sendRESTCommand with a JSON body, and email goes as a direct Volley POST tagged with
 * mTagString. The overridden error callbacks add no handling of their own.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

class NotificationFragment4Door : CommandFragment() {
    /**
     * Assigned in onCreateView, and every handler dereferences these with !!, so the handlers must
     * only run after the view exists.
     */
    private var mPushSwitch: SwitchCompat? = null
    private var mEmailSwitch: SwitchCompat? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_settings_notification_4door, container, false)
        mPushSwitch = v.findViewById(R.id.push_toggle)
        mEmailSwitch = v.findViewById(R.id.email_toggle)

        // SwitchCompat toggles itself before the click listener runs, so the handler sees the new
        // checked state.
        mPushSwitch!!.setOnClickListener {
            doSetPushNotificationReportSettings()
        }

        mEmailSwitch!!.setOnClickListener {
            doSetEmailReportSettings()
        }

        var layout: RelativeLayout = v.findViewById(R.id.email_report_button)
        var separator = v.findViewById<View>(R.id.email_report_separator)

        // The initial switch positions come from this request's response, not from the layout
        // defaults.
        doGetUserReportSettings()
        return v
    }




    /**
     * Sends an empty JSON body with a progress indicator. The push switch is set from
     * data.pn_report_settings.send_pn_report and the email switch from the
     * data.email_report_settings array.
     */
    private fun doGetUserReportSettings() {
        val json = JSONObject()
        val showProgress = true
        sendRESTCommand(HomePortalCommands.USER_REPORT_SETTINGS, GlobalInfo.sToken, json,
                object : VolleyResponseListener(this, showProgress) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // Parsing runs only when this check returns true.
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            try {
                                val data = responseJsonObject.getJSONObject("data")
                                if (data != null) {
                                    val pushData = data.getJSONObject("pn_report_settings")
                                    val pushNotificationSettings = pushData.getString("send_pn_report")
                                    // parseJSON returns an empty list rather than null when the
                                    // array is missing or malformed.
                                    val emailSettings = parseJSON(data, "email_report_settings")

                                    mPushSwitch!!.isChecked = (pushNotificationSettings != null && pushNotificationSettings == "3")
                                    // The email switch is on only when exactly one entry exists
                                    // and its send_email_report is "3". For example, one entry
                                    // with "3" turns it on, but two entries both with "3", or
                                    // none, turn it off.
                                    if (emailSettings != null && emailSettings.size == 1) {
                                        val rp = emailSettings[0]
                                        mEmailSwitch!!.isChecked = (rp.mSetting == "3")
                                    } else {
                                        mEmailSwitch!!.isChecked = false
                                    }

                                }
                            } catch (e: JSONException) {
                                // A missing data or pn_report_settings key throws before any
                                // switch is set, so both switches keep their current positions.
                                Helper.logExecptionStackTrace(e)
                            }
                        }
                    }
                },
                object : VolleyErrorListener(this, showProgress, HomePortalCommands.USER_REPORT_SETTINGS) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true, null
        )
    }

    /**
     * Posts main_level as a form parameter to USER_MAIL_REPORT. The response is only logged, and a
     * failure goes to the shared Volley error handler, so the switch is never updated from the
     * result.
     */
    private fun doSetEmailReportSettings() {
        val params = HashMap<String, String>()
        params["main_level"] = if (mEmailSwitch!!.isChecked) "3" else "0"
        val req = Command.makePostStringRequest(HomePortalCommands.commandPrefix, HomePortalCommands.USER_MAIL_REPORT, GlobalInfo.sToken, params,
                Response.Listener<String> { response -> LogUtils.d("climax.4secure", "Command response: " + response) },
                Response.ErrorListener { error -> VolleyClient.handleVolleyClientError(HomePortalCommands.USER_MAIL_REPORT, error) }
        )
        // Tagging with mTagString lets this request be cancelled by that tag through the Volley
        // queue.
        req.tag = mTagString
        // context!! requires the fragment to be attached when the tap is handled.
        VolleySingleton.getInstance(context!!).addToRequestQueue(req)
    }

    /**
     * Sends {"level":"3"} when the push switch is now on and {"level":"0"} otherwise. The response
     * is only checked for a server error.
     */
    private fun doSetPushNotificationReportSettings() {
        val level = if (mPushSwitch!!.isChecked) "3" else "0"
        val json = JSONObject()
        try {
            json.put("level", level)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(HomePortalCommands.USER_PUSHED, GlobalInfo.sToken, json,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                         checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                object : VolleyErrorListener(this, true, HomePortalCommands.USER_PUSHED) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true, null
        )
    }

    /**
     * Builds one ReportSettings per object in the named array. Names other than the two handled
     * below give an empty list. A JSONException stops parsing and returns whatever entries were
     * added before it.
     */
    private fun parseJSON(data: JSONObject, arrayName: String): ArrayList<ReportSettings> {
        val result = ArrayList<ReportSettings>()
        try {
            val array = data.getJSONArray(arrayName)
            val length = array.length()
            val list = (0 until length).map { array.getJSONObject(it) }
            for (obj in list) {
                var rp: ReportSettings
                // SMS entries store a localized title as their setting, while email entries keep
                // the raw code, which the caller compares against "3".
                if (arrayName == "sms_report_settings") {
                    val mobile = obj.getString("mobile_phone")
                    val setting = obj.getString("send_sms_report")
                    val newSetting = mapReportSettingChoiceToTitle(setting)
                    rp = ReportSettings(mobile, newSetting)
                    result.add(rp)
                } else if (arrayName == "email_report_settings") {
                    val email = obj.getString("mail_address")
                    val setting = obj.getString("send_email_report")
                    rp = ReportSettings(email, setting)
                    result.add(rp)
                }
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        return result
    }

    /**
     * For example, "2" maps to the v2_hd_status title, and any code outside "0" to "2", such as
     * "3", maps to v2_all.
     */
    private fun mapReportSettingChoiceToTitle(choice: String): String {
        return when (choice) {
            "0" -> UIHelper.getResString(R.string.v2_none)
            "1" -> UIHelper.getResString(R.string.v2_burglar)
            "2" -> UIHelper.getResString(R.string.v2_hd_status)
            else -> UIHelper.getResString(R.string.v2_all)
        }
    }

    companion object {


        /**
         * Takes no arguments, so the fragment carries no bundle state.
         */
        fun newInstance(): NotificationFragment4Door {
            return NotificationFragment4Door()
        }
    }


}
