/*
 * Shows the smart alert settings: a geofencing entry that opens GeoFencingActivity and a reminder
 * entry, each with a status label. onCreateView registers a logout-on-token-expiry listener,
 * inflates the layout, wires the buttons and keeps the two status TextViews. onResume then
 * refreshes those labels every time the screen comes back, so the geofence label reflects
 * GlobalInfo.sEnableGeoFencing after returning from GeoFencingActivity.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper

class SmartAlertFragment : CommandFragment() {
    /**
     * Assigned in onCreateView and read in onResume, which depends on the view having been created
     * before resume.
     */
    private lateinit var geo_status: TextView
    private lateinit var remind_status: TextView

    companion object {
        fun newInstance(): SmartAlertFragment {
            return SmartAlertFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the session token expires, the host activity is cast to SingleFragmentActivity and
        // the user is logged out.
        addUniqueTokenExpirationListener(object : TokenExpirationListener {
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })
        val v = inflater!!.inflate(R.layout.fragment_settings_smartalert, container, false)
        val geoButton = v.findViewById<View>(R.id.geo_fence_button)
        // The geofencing entry is removed from the layout entirely (GONE) for flavors that report
        // no geofencing support.
        geoButton.visibility = if (FlavorFactory.getFlavorInstance().isSupportGeofencing)
            View.VISIBLE
        else
            View.GONE
        geoButton.setOnClickListener {
            val intent = GeoFencingActivity.newIntent(context)
            // Passes false to startNewActivity along with the geofencing intent.
            startNewActivity(false, intent)
        }

        // The auto reminder button currently has no action
        val remindButton = v.findViewById<View>(R.id.auto_reminder_button)
        remindButton.setOnClickListener {
        }

        geo_status = v.findViewById(R.id.geo_status)
        remind_status = v.findViewById(R.id.auto_reminder_status)

        return v
    }

    override fun onResume() {
        super.onResume()
        // Reads the global flag on each resume instead of caching it, so changes made on other
        // screens show up here.
        if (!GlobalInfo.sEnableGeoFencing) {
            geo_status.setText(R.string.v2_de_status_off)
        } else {
            geo_status.setText(R.string.v2_de_status_on)
        }

        // The reminder label always shows the enable text; no setting is consulted.
        remind_status.setText(R.string.v2_enable)
    }
}
