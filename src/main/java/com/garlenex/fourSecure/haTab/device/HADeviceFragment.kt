/*
 * Lists the devices that DevicesCenter holds and lets the user control shutters. On every resume
 * it asks DevicesCenter for an update, and the listener copies the result into mDevices and
 * redraws the RecyclerView. Rows whose type contains "shutter" show open, stop and close buttons.
 * A tap goes through controlShutter, which may show ShutterControlWarningDialog first. sendControl
 * then posts PANEL_DEVICE_CONTROL with the device's sid, area, zone and action.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.ShutterControlWarningDialog

import org.json.JSONObject

/** The devices page of the Automation tab; a shutter is controlled after its one-time warning is confirmed. */
class HADeviceFragment : PollingCommandFragment() {

    /**
     * The adapter's only data source: a copy of DevicesCenter's list, replaced as a whole on each
     * successful update.
     */
    private val mDevices = ArrayList<Device>()
    private val mAdapter = ListAdapter()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_ha_device, container, false)
        val recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity as Context)
        recyclerView.adapter = mAdapter

        // Created here so it already exists when onResume runs. The failure and control callbacks
        // do nothing, so a failed update keeps the last list on screen.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Clearing before adding replaces the rows instead of appending, so repeated
                // updates never duplicate devices.
                mDevices.clear()
                mDevices.addAll(DevicesCenter.getInstace().getDevices())
                mAdapter.notifyDataSetChanged()
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }
        }
        return v
    }

    override fun onResume() {
        super.onResume()
        // The result comes back through mDevicesCenterListener. If the view has not set the
        // listener, no update is requested.
        mDevicesCenterListener?.let { DevicesCenter.getInstace().requestDataUpdate(null, this, it, true) }
    }

    /**
     * A case-insensitive substring test: the types "Shutter" and "ROLLER_SHUTTER_2" both count,
     * but "blind" does not.
     */
    private fun isShutter(device: Device): Boolean = device.type.contains("shutter", true)

    /** Asks once per device and user before the first shutter control. */
    private fun controlShutter(device: Device, action: String) {
        // A new dialog is built on each tap. Its isShowWarning decides whether to ask. Cancelling
        // sends nothing, and confirming sends the same command as the no-warning path.
        val warning = ShutterControlWarningDialog(this, device.sid)
        if (warning.isShowWarning) {
            warning.setOnDismissListener(object : ShutterControlWarningDialog.OnDismissListener {
                override fun onCancel() {
                }

                override fun onConfirm() {
                    sendControl(device, action)
                }
            })
            warning.show()
        } else {
            sendControl(device, action)
        }
    }

    private fun sendControl(device: Device, action: String) {
        val params = JSONObject()
        params.put("device_sid", device.sid)
        params.put("area", device.area)
        params.put("zone", device.zone)
        params.put("action", action)
        // The response handler only checks the server's reply and shows its error toast. The
        // device list is not refreshed here.
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL, GlobalInfo.sToken, params,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                VolleyErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_CONTROL), true, null)
    }

    private inner class ListAdapter : RecyclerView.Adapter<RowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            return RowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ha_device_list_row, parent, false))
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val device = mDevices[position]
            // Falls back to the zone label and the zone when the name is null or empty. For zone
            // "7" that gives the zone string, a space, then "7".
            holder.mNameTextView.text = if (!device.name.isNullOrEmpty()) device.name else getString(R.string.v2_zone) + " " + device.zone
            holder.mAreaTypeTextView.text = getString(R.string.v2_area) + " " + device.area + " / " + UIHelper.mapTypeToReadableTypeNameByType(device.type)
            // The listeners below are set on every bind because rows are recycled. Without this, a
            // reused row would control the device it showed before.
            holder.mShutterBlock.visibility = if (isShutter(device)) View.VISIBLE else View.GONE
            holder.mOpenButton.setOnClickListener { controlShutter(device, ACTION_OPEN) }
            holder.mStopButton.setOnClickListener { controlShutter(device, ACTION_STOP) }
            holder.mCloseButton.setOnClickListener { controlShutter(device, ACTION_CLOSE) }
        }

        override fun getItemCount(): Int = mDevices.size
    }

    /**
     * Looks up each row's views once, when the row is created.
     */
    private class RowViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val mNameTextView: TextView = root.findViewById(R.id.name_text_view)
        val mAreaTypeTextView: TextView = root.findViewById(R.id.area_type_text_view)
        val mShutterBlock: View = root.findViewById(R.id.shutter_block)
        val mOpenButton: View = root.findViewById(R.id.open_button)
        val mStopButton: View = root.findViewById(R.id.stop_button)
        val mCloseButton: View = root.findViewById(R.id.close_button)
    }

    companion object {
        /**
         * These strings are sent as the "action" field of the control request.
         */
        private const val ACTION_OPEN = "open"
        private const val ACTION_STOP = "stop"
        private const val ACTION_CLOSE = "close"

        fun newInstance(): HADeviceFragment {
            return HADeviceFragment()
        }
    }
}
