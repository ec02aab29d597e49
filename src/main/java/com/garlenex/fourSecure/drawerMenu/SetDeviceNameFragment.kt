/*
 * Lets the user rename a device or panel. The view is prefilled with the current name from the
 * hosting activity's intent extras, and Save checks the entry before sending a REST command.
 * GlobalInfo.sXML_Version picks the command. At version 6, one PUT of the panel name finishes the
 * activity on success. At other versions, the name is posted with area, zone and sid taken from
 * the extras, and on success a second device PUT follows, whose success finishes the activity.
 * Both name commands share the same response and error listener classes, and the response listener
 * reads the version again to pick the next step.
 */
package com.garlenex.fourSecure.drawerMenu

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

class SetDeviceNameFragment : CommandFragment() {

    companion object {
        fun newInstance(): SetDeviceNameFragment {
            return SetDeviceNameFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater!!.inflate(R.layout.fragment_set_device_name, container, false)

        // The starting name is read once here and kept. The save handler compares the edited text
        // against it, so an unchanged name is refused rather than sent.
        var deviceName = activity.intent.extras.getString(SetDeviceNameActivity.EXTRA_DEVICE_NAME)

        val deviceNameEditText = view.findViewById<EditText>(R.id.device_name_edit_text)

        deviceNameEditText.setText(deviceName)

        val cancelButton = view.findViewById<Button>(R.id.cancel_button)

        cancelButton.setOnClickListener {
            activity.finish()
        }

        val saveButton = view.findViewById<Button>(R.id.save_button)

        // The checks run in order. Text that is empty or only whitespace (isBlank, so "  " counts)
        // is refused first, then text equal to the starting name. Only after both checks pass does
        // the version choose which command to send.
        saveButton.setOnClickListener {

            //Check if the device name is blank
            if (deviceNameEditText.text.toString().isBlank()) {

                //You cannot save a blank value
                var msg = activity.resources.getString(R.string.v2_mg_required_cannot_be_blank)
                UIHelper.showToast(msg)

            } else if (deviceNameEditText.text.toString() == deviceName) {

                //You cannot save the same name so there's nothing to do
                var msg = activity.resources.getString(R.string.v2_mg_name_exists_try_another)
                UIHelper.showToast(msg)

            } else if (GlobalInfo.sXML_Version == 6) {

                // Version 6 sends only the new panel name.
                doPutPanelInfo(deviceNameEditText.text.toString())

            } else {

                // Every other version posts the name together with the device's area, zone and
                // sid.
                doPostPanelDeviceName(deviceNameEditText.text.toString())
            }
        }

        return view
    }

    private fun doPutPanelInfo(deviceName: String) {

        val command = HomePortalCommands.PUT_PANEL_INFO

        val params = JSONObject()

        // If put throws, the exception is only logged and the command is still sent with whatever
        // keys were already set.
        try {

            params.put("panel_name", deviceName)

        } catch (exception: JSONException) {

            Helper.logExecptionStackTrace(exception)

        }

        // The response listener finishes the activity right away at version 6. The same listener
        // class is shared with doPostPanelDeviceName.
        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            params,
            SetDeviceNameResponseListener(this, true),
            SetDeviceNameErrorListener(this, true, command),
            true,
            null
        )

        return
    }

    private fun doPostPanelDeviceName(deviceName: String) {

        val command = HomePortalCommands.PANEL_DEVICES_NAME

        // Area, zone and sid are read from the extras as strings and passed on unchanged as the
        // "area", "zone" and "device_sid" values.
        val area = activity.intent.extras.getString(SetDeviceNameActivity.EXTRA_DEVICE_AREA)

        val zone = activity.intent.extras.getString(SetDeviceNameActivity.EXTRA_DEVICE_ZONE)

        val sid = activity.intent.extras.getString(SetDeviceNameActivity.EXTRA_DEVICE_SID)

        var params = JSONObject()

        try {

            params.put("area", area)
            params.put("zone", zone)
            params.put("device_sid", sid)
            params.put("name", deviceName)

        } catch (exception: JSONException) {

            Helper.logExecptionStackTrace(exception)

        }

        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            params,
            SetDeviceNameResponseListener(this, true),
            SetDeviceNameErrorListener(this, true, command),
            true,
            null
        )

        return
    }

    /**
     * Called only from SetDeviceNameResponseListener, after a successful name post at a version
     * other than 6. It sends an empty params object. Its inline listener finishes the activity
     * only when checkCommandResponseAndShowServerErrorToast returns true; otherwise the screen
     * stays open.
     */
    private fun doPutPanelDevice() {

        val command = HomePortalCommands.PANEL_DEVICE_PUT

        var params = JSONObject()

        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            params,
            object: VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                    //Get the response
                    val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                    //Check if result is OK
                    if (result) {

                        //Close the Activity
                        referencedFragment.activity.finish()

                    }

                    return
                }
            },
            SetDeviceNameErrorListener(this, true, command),
            true,
            null
        )

        return
    }

    /**
     * Success handler for both name commands. It casts the fragment to SetDeviceNameFragment to
     * reach doPutPanelDevice, so it must only be given instances of this class. The version is
     * checked again when the response arrives, not when the command is sent.
     */
    private class SetDeviceNameResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean): VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            //Get the response
            val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            //Check if result is OK
            if (result) {

                val frag = (referencedFragment as SetDeviceNameFragment)

                if (GlobalInfo.sXML_Version == 6) {

                    //Close the Activity
                    frag.activity.finish()

                } else {

                    //Update the panel device
                    frag.doPutPanelDevice()

                }

            }

            return
        }

    }

    /**
     * onErrorExecute adds no handling of its own. The command name is passed through to
     * VolleyErrorListener.
     */
    private class SetDeviceNameErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, command: String): VolleyErrorListener(outerclass, showProgressDialog, command) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            return
        }

    }

}
