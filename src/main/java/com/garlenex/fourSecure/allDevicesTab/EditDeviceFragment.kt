/*
 * Edits the name of one device and posts it with PANEL_DEVICES_NAME, together with the area, zone
 * and device sid taken from the fragment arguments. newInstance packs these values, the current
 * name and the add/edit flag into the arguments, which are then read lazily. A successful reply
 * shows the added or the updated dialog depending on the flag, and errors go to ErrorListener,
 * which shows a permission dialog or a failure dialog. Each result dialog gets its OK listener
 * from a separate class.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

/** Names a device: a newly learned one (add mode) or an existing one (edit mode). Every result dialog closes the page. */
class EditDeviceFragment : CommandFragment() {

    /** Save errors: HTTP 403 means the user may not change the device, anything else that the update failed. */
    class ErrorListener(internal val fragment: EditDeviceFragment, commandName: String) : VolleyErrorListener(fragment, true, commandName) {
        /**
         * The factory object is the lazy initializer, so each dialog is built on the first error
         * of its kind and reused afterwards.
         */
        val mPermissionDialog by lazy(PermissionDialogFactory(fragment))
        val mUpdateFailDialog by lazy(UpdateFailDialogFactory(fragment))

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // networkResponse is null when there is no HTTP reply, as on a timeout or with no
            // connection, and such an error counts as an update failure. Example: 403 shows the
            // permission dialog, 500 the failure dialog.
            val dialog = if (volleyError.networkResponse?.statusCode == HTTP_FORBIDDEN) mPermissionDialog else mUpdateFailDialog
            // Added on every error, so a reused dialog can appear more than once in mDialogs.
            fragment.mDialogs.add(dialog)
            dialog.show()
        }
    }

    /**
     * These lazy reads need the arguments set by newInstance; a missing key gives "".
     */
    private val mArea by lazy { arguments!!.getString(ARG_AREA, "") }
    private val mZone by lazy { arguments!!.getString(ARG_ZONE, "") }
    private val mSid by lazy { arguments!!.getString(ARG_SID, "") }
    /**
     * getBoolean returns false for a missing key, which means edit mode.
     */
    private val mIsAddMode by lazy { arguments!!.getBoolean(ARG_ADD_MODE) }

    val mAddDeviceCompleteDialog: AlertDialog by lazy {
        AlertDialog.Builder(context).apply {
            setMessage(R.string.v2_mg_device_added)
            setPositiveButton(R.string.v2_ok, AddDeviceCompleteDialogCloseListener(this@EditDeviceFragment))
        }.create().also { setUpResultDialog(it) }
    }

    val mUpdateCompleteDialog: AlertDialog by lazy {
        AlertDialog.Builder(context).apply {
            setMessage(R.string.v2_mg_device_updated)
            setPositiveButton(R.string.v2_ok, UpdateCompleteDialogCloseListener(this@EditDeviceFragment))
        }.create().also { setUpResultDialog(it) }
    }

    private fun setUpResultDialog(dialog: AlertDialog) {
        // Neither the back key nor a touch outside closes these dialogs, so their OK listener is
        // the only way out.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_set_device_name, container, false)
        val nameEditText = v.findViewById<EditText>(R.id.device_name_edit_text)
        // Prefilled with the current name, or "" when there is none.
        nameEditText.setText(arguments!!.getString(ARG_NAME, ""))

        // Cancel acts like the back key; when this page was opened from DeviceListFragment, it
        // returns to that list through the back stack.
        v.findViewById<View>(R.id.cancel_button).setOnClickListener { activity!!.onBackPressed() }
        v.findViewById<View>(R.id.save_button).setOnClickListener {
            val name = nameEditText.text.toString()
            // Only an empty string is rejected; a name made only of spaces is still sent.
            if (name.isEmpty()) {
                UIHelper.showToast(getString(R.string.v2_mg_required_cannot_be_blank))
            } else {
                saveDeviceName(name)
            }
        }
        return v
    }

    private fun saveDeviceName(name: String) {
        val command = HomePortalCommands.PANEL_DEVICES_NAME
        val params = JSONObject()
        params.put("area", mArea)
        params.put("zone", mZone)
        params.put("device_sid", mSid)
        params.put("name", name)

        sendRESTCommand(command, GlobalInfo.sToken, params,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            val fragment = referencedFragment as EditDeviceFragment
                            // Runs on referencedFragment; the add-mode flag picks which result
                            // dialog opens.
                            if (fragment.mIsAddMode) fragment.mAddDeviceCompleteDialog.show() else fragment.mUpdateCompleteDialog.show()
                        }
                    }
                },
                ErrorListener(this, command), true, null)
    }

    companion object {
        private const val HTTP_FORBIDDEN = 403
        private const val ARG_AREA = "area"
        private const val ARG_ZONE = "zone"
        private const val ARG_SID = "device_sid"
        private const val ARG_NAME = "name"
        private const val ARG_ADD_MODE = "add_mode"

        fun newInstance(area: String, zone: String, sid: String, name: String, isAddMode: Boolean): EditDeviceFragment {
            val fragment = EditDeviceFragment()
            val args = Bundle()
            args.putString(ARG_AREA, area)
            args.putString(ARG_ZONE, zone)
            args.putString(ARG_SID, sid)
            args.putString(ARG_NAME, name)
            args.putBoolean(ARG_ADD_MODE, isAddMode)
            fragment.arguments = args
            return fragment
        }
    }
}
