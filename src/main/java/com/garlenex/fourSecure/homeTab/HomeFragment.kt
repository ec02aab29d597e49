/*
 * Reads the mode of each of the panel's areas whenever the fragment resumes, and posts a new mode
 * when one of the three buttons is pressed. Both requests go through sendRESTCommand with the
 * current token, and PanelModeResponseListener answers both by writing one "name: mode" line per
 * area into the mode text view. The post shows a progress dialog; the read on resume does not.
 */
package com.garlenex.fourSecure.homeTab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONArray
import org.json.JSONObject

// The Security tab: the mode of each area, and arm / home / disarm of the panel.
class HomeFragment : CommandFragment() {

    /**
     * This is null until onCreateView runs, so a reply that arrives earlier changes nothing.
     */
    private var mModeTextView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_home, container, false)
        mModeTextView = v.findViewById(R.id.mode_text_view)
        v.findViewById<View>(R.id.arm_button).setOnClickListener { doPostPanelMode("arm") }
        v.findViewById<View>(R.id.home_button).setOnClickListener { doPostPanelMode("home") }
        v.findViewById<View>(R.id.disarm_button).setOnClickListener { doPostPanelMode("disarm") }
        return v
    }

    override fun onResume() {
        super.onResume()
        val command = HomePortalCommands.PANEL_MODE
        sendRESTCommand(command, GlobalInfo.sToken, JSONObject(), PanelModeResponseListener(this, false),
                VolleyErrorListener(this, false, command), false, null)
    }

    private fun doPostPanelMode(mode: String) {
        val command = HomePortalCommands.PANEL_MODE_POST
        val params = JSONObject()
        // The body is sent as {"mode": "arm"}, or with "home" or "disarm" in its place.
        params.put("mode", mode)
        sendRESTCommand(command, GlobalInfo.sToken, params, PanelModeResponseListener(this, true),
                VolleyErrorListener(this, true, command), true, null)
    }

    private fun showModes(areas: JSONArray) {
        val lines = ArrayList<String>()
        for (i in 0 until areas.length()) {
            val area = areas.getJSONObject(i)
            // The default is used only when the area has no "name" key. For example, area 2
            // becomes the v2_area string followed by " 2".
            val name = area.optString("name", getString(R.string.v2_area) + " " + area.optString("area"))
            // A missing mode leaves the text after the colon empty.
            lines.add(name + ": " + area.optString("mode"))
        }
        // An empty array clears the text.
        mModeTextView?.text = lines.joinToString("\n")
    }

    // PANEL_MODE and PANEL_MODE_POST both answer with the areas and their modes.
    private class PanelModeResponseListener(private val fragment: HomeFragment, showProgressDialog: Boolean) : VolleyResponseListener(fragment, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // Only a reply that passes the check updates the view; a missing or non-array "data"
            // leaves the view unchanged.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val areas = responseJsonObject.optJSONArray("data")
                if (areas != null) fragment.showModes(areas)
            }
        }
    }

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
