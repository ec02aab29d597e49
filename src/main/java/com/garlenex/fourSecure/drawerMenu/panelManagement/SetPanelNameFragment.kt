/*
 * Lets the user edit the panel name and send it to the server. onCreateView reads the current name
 * from the hosting activity's intent extra EXTRA_DEVICE_NAME and prefills the edit field. It also
 * wires cancel to close the activity and save to validate the input before calling doPutPanelInfo.
 * doPutPanelInfo builds {"panel_name": name} and sends the PUT_PANEL_INFO command with the
 * GlobalInfo token. When the reply passes the server check, the activity finishes; otherwise the
 * screen stays open.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject

class SetPanelNameFragment : CommandFragment() {

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater!!.inflate(R.layout.fragment_set_device_name, container, false)

        // This value is both the prefilled text and the value the save check compares against, so
        // it must be supplied in the intent that opens this screen.
        val deviceName = activity.intent.extras
            .getString(SetPanelNameActivity.EXTRA_DEVICE_NAME)
        val deviceNameEditText = v.findViewById<EditText>(R.id.device_name_edit_text)
        deviceNameEditText.setText(deviceName)

        val cancelButton = v.findViewById<Button>(R.id.cancel_button)
        cancelButton.setOnClickListener(View.OnClickListener { activity.finish() })

        val saveButton = v.findViewById<Button>(R.id.save_button)
        saveButton.setOnClickListener(View.OnClickListener {
            // Blank input is checked first, then unchanged input. With the original name "Hall",
            // empty text shows the blank toast, "Hall" shows the name-exists toast, and "Hall "
            // with a trailing space is sent, because nothing is trimmed.
            if (deviceNameEditText.text.toString().length == 0) {
                val msg = activity.resources
                    .getString(R.string.v2_mg_required_cannot_be_blank)
                UIHelper.showToast(msg)
            } else if (deviceNameEditText.text.toString() == deviceName) {
                //Name is exist
                val msg = activity.resources
                    .getString(R.string.v2_mg_name_exists_try_another)
                UIHelper.showToast(msg)
            } else {
                // Reads the field again at click time, so the current text is what gets sent.
                doPutPanelInfo(deviceNameEditText.text.toString())
            }
        })
        return v
    }

    private fun doPutPanelInfo(deviceName: String) {
        val command = HomePortalCommands.PUT_PANEL_INFO
        val params = JSONObject()
        // If put throws, the exception is only logged, and the command is still sent with whatever
        // params holds.
        try {
            params.put("panel_name", deviceName)
        } catch (exception: JSONException) {
            Helper.logExecptionStackTrace(exception)
        }
        sendRESTCommand(
            command, GlobalInfo.sToken,
            params,
            SetPanelNameResponseListener(this, true),
            SetPanelNameErrorListener(this, true, command),
            true,
            null
        )
    }

    /**
     * On success this closes the hosting activity, which brings the user back to the screen that
     * launched it. If the check fails, nothing else happens here, so the edit screen stays open
     * for another try.
     */
    private class SetPanelNameResponseListener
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
            if (result) {
                referencedFragment.activity.finish()
            }
        }
    }

    /**
     * Adds no handling of its own in onErrorExecute, so this listener does not close the screen.
     */
    private class SetPanelNameErrorListener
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
         * Takes no arguments, because the current name comes from the activity's intent, not from
         * fragment arguments.
         */
        fun newInstance(): SetPanelNameFragment {
            return SetPanelNameFragment()
        }
    }
}
