/*
 * Shows a spinner of time zones, preselected from the hosting activity's "time_zone" intent extra,
 * with Save and Cancel buttons. onCreateView inflates the layout, fills the spinner, then wires
 * the buttons. The spinner field is set while filling the spinner and read later by the save path.
 * Save checks the selection when required, then posts the converted time zone through the
 * inherited sendRESTCommand. The success listener closes the activity; Cancel closes it without
 * sending anything.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.TimeZoneHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.HintBaseAdapter
import org.json.JSONObject

class TimeZoneFragment : CommandFragment() {
    /**
     * Assigned in initTimeZoneSpinner; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mTimeZoneSpinner: Spinner

    companion object {
        fun newInstace(): TimeZoneFragment {
            return TimeZoneFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater!!.inflate(R.layout.fragment_time_zone, container, false)

        initTimeZoneSpinner(inflater, v)

        initButtons(v)

        return v
    }

    private fun initTimeZoneSpinner(inflater: LayoutInflater, v: View) {
        mTimeZoneSpinner = v.findViewById(R.id.time_zone_spinner) as Spinner
        val defaultView = inflater.inflate(R.layout.spinner_custom_view, null, false)
        val objects = TimeZoneHelper.getTimeZones()
        val timeZoneAdapter =
            object : HintBaseAdapter<String>(context, defaultView, objects) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val v = super.getView(position, convertView, parent)
                    // The hidden hint row shows the time zone title as well
                    if (position == hiddenPosition) {
                        val titleTextView =
                            v.findViewById(R.id.title_text_view) as TextView
                        titleTextView.text = objects[hiddenPosition]
                    }
                    return v
                }
            }
        mTimeZoneSpinner.adapter = timeZoneAdapter
        // The hosting activity's intent must carry extras; the stored string is looked up among
        // the list entries to choose the initial selection.
        val timeZone = activity.intent.extras.getString("time_zone")
        val position = timeZoneAdapter.getPosition(timeZone)
        mTimeZoneSpinner.setSelection(position)
    }

    private fun initButtons(v: View) {
        val cancelButton = v.findViewById(R.id.btn_cancel) as Button
        cancelButton.setOnClickListener {
            finishCurrentActivity()
        }
        val saveButton = v.findViewById(R.id.btn_save) as Button
        saveButton.setOnClickListener {
            // Whether an empty choice is blocked depends on Helper.isRequiredChecking for this
            // spinner's id; when it returns false, any position, 0 included, is posted.
            if (Helper.isRequiredChecking(mTimeZoneSpinner.id)) {
                // Position 0 counts as no choice made, so saving stops with a toast and no request
                // is sent.
                if (mTimeZoneSpinner.selectedItemPosition == 0) {
                    UIHelper.showToast(getString(R.string.v2_mg_timezone_required))
                    return@setOnClickListener
                } else {
                    doPostUserTimeZone()
                }
            } else {
                doPostUserTimeZone()
            }
        }
    }

    private fun doPostUserTimeZone() {
        val command = HomePortalCommands.USER_TIME_ZONE_POST
        val params = JSONObject()
        params.put(
            "timezone",
            TimeZoneHelper.mapTimeZoneToRawValue(mTimeZoneSpinner.selectedItem.toString())
        )
        // Only the FlavorNTactFlavor build adds syncPanelAddrTZ set to "1"; other flavors send
        // only the timezone key.
        if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
            params.put(
                "syncPanelAddrTZ",
                "1"
            )
        }

        // Sent with the session token from GlobalInfo; both listeners receive this fragment as
        // their reference.
        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            params,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // Only this success callback closes the screen here; the error listener adds
                    // no override of its own.
                    referencedFragment.finishCurrentActivity()
                }
            },
            object : VolleyErrorListener(this, true, command) {
            },
            true, null
        )
    }
}
