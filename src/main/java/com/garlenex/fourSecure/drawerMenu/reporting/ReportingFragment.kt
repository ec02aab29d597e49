/*
 * Shows a reporting-settings screen whose two buttons open ContactActivity and ScaipActivity and
 * whose switch stores an "enabled" flag in shared preferences. Each onResume first restores the
 * switch from preferences through updateUI, then sends a SCAIP_GET REST command through initData.
 * The nested listener classes receive this fragment as the CommandFragment reference and cast it
 * back to ReportingFragment. That cast is how a successful SCAIP_GET parse reaches mScaip, and how
 * the enable listeners reach bEnabled and the switch.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Scaip

import org.json.JSONException
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [ReportingFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ReportingFragment : PollingCommandFragment() {
    /**
     * Same preferences file name that ContactFragment uses, so both screens share one store; mode
     * 0 passed with it is private mode.
     */
    val SHARED_PREFERENCES = "brpdsharedpreferences"
    val ENABLED = "enabled"
    /**
     * Mirrors the switch state; stays true until onResume loads the stored value.
     */
    private var bEnabled = true

    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var v = inflater!!.inflate(R.layout.fragment_settings_reporting, container, false)

        mContactBtn = v.findViewById(R.id.contact_button)
        mContactBtn.setOnClickListener() {
            val intent2 = Intent(context, ContactActivity::class.java)
            startActivity(intent2)
        }

        mSCAIPBtn = v.findViewById(R.id.scaip_button)
        mSCAIPBtn.setOnClickListener() {
            val intent2 = Intent(context, ScaipActivity::class.java)
            startActivity(intent2)
        }

        mSCAIPToggle = v.findViewById<SwitchCompat>(R.id.toggle)
        // Each click flips bEnabled and saves it at once. For example, true becomes false and
        // "enabled"=false is written; apply commits in memory immediately and writes to disk
        // asynchronously.
        mSCAIPToggle.setOnClickListener() {
            bEnabled = !bEnabled
            val prefs = activity.getSharedPreferences(SHARED_PREFERENCES, 0)
            val editor = prefs?.edit()
            editor?.putBoolean(ENABLED, bEnabled)
            editor?.apply()
        }

        return v
    }

    override fun onResume() {
        super.onResume()

        val prefs = activity.getSharedPreferences(SHARED_PREFERENCES, 0)
        // A missing key yields true, matching the field's initial value, so a first launch shows
        // the switch on.
        bEnabled = prefs.getBoolean(ENABLED, true)
        updateUI()

        // Called after the switch is restored, so the server fetch repeats on every resume, not
        // only on first creation.
        initData()
    }

    fun updateUI() {
        // Only syncs the view from the flag; it writes nothing, so restoring state in onResume
        // does not re-save preferences.
        mSCAIPToggle.isChecked = bEnabled
    }

    private lateinit var mContactBtn : View
    private lateinit var mSCAIPBtn : View
    private lateinit var mSCAIPToggle : SwitchCompat

    var mScaip : Scaip? = null

    /********************************************************************************
     *
     * REST Command processing functions
     *
     */
    private fun initData() {
        /**** SCAIP_GET ****/
        val params= JSONObject()
        // Sends SCAIP_GET with an empty params object and the global token; both listeners are
        // built with the progress-dialog flag set to true.
        sendRESTCommand(HomePortalCommands.SCAIP_GET, GlobalInfo.sToken, params,
                ResponseListener(this, true),
                ErrorListener(this, true),
                true, null)
    }

    private class ResponseListener(outerclass: CommandFragment, mShowProgressDialog : Boolean)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment : CommandFragment) {
            // handler response from server here
            var result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // Parsing runs only when the response passes the server-error check, which shows a
            // toast on failure.
            if (result) {
                val fragment = referencedFragment as ReportingFragment

                try {
                    // org.json's getJSONObject throws JSONException rather than returning null
                    // when "data" is absent, so the catch below handles that case.
                    val data = responseJsonObject.getJSONObject("data")
                    if (data != null) {
                        val no = data.getString("scaip_no")
                        val pNO = data.getString("default_phone_number")
                        val act = data.getString("activate")
                        val serverIp = data.getString("server_ip")
                        val serverPort = data.getString("server_port")

                        // All five fields must be present; if any getString throws, this line is
                        // skipped and mScaip keeps its previous value.
                        fragment.mScaip = Scaip(no, pNO,act, serverIp, serverPort)
                    }
                }
                catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private class ErrorListener(outerclass: CommandFragment, mShowProgressDialog : Boolean)
        : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.SCAIP_GET) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment : CommandFragment) {
            // handler error response here
            LogUtils.d("climax.4secure", "Command error ")
        }
    }

    private class EnableResponseListener(outerclass: CommandFragment, mShowProgressDialog : Boolean)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment : CommandFragment) {
            // handler response from server here
            var result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                val fragment = referencedFragment as ReportingFragment

                // Flips the local flag on a successful response, the same flip a switch click
                // performs.
                fragment.bEnabled = !fragment.bEnabled
            }
        }
    }

    private class EnableErrorListener(outerclass: CommandFragment, mShowProgressDialog : Boolean)
        : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.SCAIP_GET) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment : CommandFragment) {
            // handler error response here
            LogUtils.d("climax.4secure", "Command error ")

            val fragment = referencedFragment as ReportingFragment

            // Sets the switch back to whatever bEnabled currently holds, since the error path does
            // not change the flag.
            fragment.mSCAIPToggle.isChecked = fragment.bEnabled
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ReportingFragment.
         */
        fun newInstance(): ReportingFragment {
            return ReportingFragment()
        }
    }
}
