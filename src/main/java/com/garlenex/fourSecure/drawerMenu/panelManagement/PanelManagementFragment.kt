/*
 * Shows the panel's name and MAC address and reloads them from the server every time the fragment
 * resumes. onCreateView inflates the layout, keeps the two text views, and makes the name row open
 * SetPanelNameActivity with the name currently shown. onResume calls updateDeviceInfo, which sends
 * the PANEL_INFO command with an empty parameter object and the token held in GlobalInfo.
 * GetDeviceInfoResponseListener then writes the reply's "data" values into the two text views.
 * Because the fetch runs in onResume, returning from the rename screen fetches the name again.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class PanelManagementFragment : CommandFragment() {

    /**
     * Set in onCreateView and later written by the response listener. Its text is what the name
     * row passes on, so a tap before the first reply passes the layout's initial text.
     */
    private lateinit var mDeviceNameTextView: TextView
    private lateinit var mMacTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater!!.inflate(R.layout.fragment_panel_management, container, false)

        mDeviceNameTextView = v.findViewById<TextView>(R.id.panel_name_text_view)

        val panelNameBlock = v.findViewById<ViewGroup>(R.id.panel_name_layout)
        // The shown text is read at tap time, not when the listener is set.
        panelNameBlock.setOnClickListener(View.OnClickListener {
            startNewActivity(
                false, SetPanelNameActivity.newIntent(
                    context,
                    mDeviceNameTextView.text.toString()
                )
            )
        })

        mMacTextView = v.findViewById<TextView>(R.id.mac_text_view)
        return v
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to this screen sends a new request.
        updateDeviceInfo()
    }

    private fun updateDeviceInfo() {
        val command = HomePortalCommands.PANEL_INFO
        val params = JSONObject()
        sendRESTCommand(
            command, GlobalInfo.sToken,
            params,
            GetDeviceInfoResponseListener(this, true),
            GetDeviceInfoErrorListener(this, true, command),
            true,
            null
        )
    }

    /**
     * Casts referencedFragment to PanelManagementFragment, so it may only be created with this
     * fragment as outerclass.
     */
    private class GetDeviceInfoResponseListener
    internal constructor(
        outerclass: CommandFragment,
        showProgressDialog: Boolean
    ) : VolleyResponseListener(
        outerclass, showProgressDialog
    ) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            val result =
                checkCommandResponseAndShowServerErrorToast(
                    responseJsonObject
                )
            // Nothing changes unless the check passes and "data" exists. "name" and "mac" are each
            // applied separately, and a missing key keeps that view's previous text. For example,
            // {"data":{"name":"Hall"}} updates the name and leaves the MAC as it was.
            if (result) {
                if (responseJsonObject.has("data")) {
                    val dataJSONObject = responseJsonObject.getJSONObject("data")
                    val panelManagementFragment = referencedFragment as PanelManagementFragment

                    if (dataJSONObject.has("name")) {
                        panelManagementFragment.mDeviceNameTextView.setText(dataJSONObject.getString("name"))
                    }
                    if (dataJSONObject.has("mac")) {
                        panelManagementFragment.mMacTextView.setText(dataJSONObject.getString("mac"))
                    }
                }
            }
        }
    }

    /**
     * Passes the command string to VolleyErrorListener and adds no handling of its own in
     * onErrorExecute.
     */
    private class GetDeviceInfoErrorListener
    internal constructor(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        command: String
    ) : VolleyErrorListener(
        outerclass, showProgressDialog, command
    ) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
        }
    }

    companion object {
        /**
         * Takes no arguments, because the fragment loads all of its data in onResume.
         */
        fun newInstance(): PanelManagementFragment {
            return PanelManagementFragment()
        }
    }
}
