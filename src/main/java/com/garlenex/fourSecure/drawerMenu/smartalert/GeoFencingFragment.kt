/*
 * Shows and edits the signed-in user's geofencing setting: an on/off switch plus three mutually
 * exclusive trigger choices (enter, exit, both). The setting is kept in step across three places:
 * the local GeoFencingData row loaded by user id, static flags in GlobalInfo, and the panel on the
 * server through REST posts. Switching on or picking a trigger saves the row, posts the method to
 * the server and calls MainActivity.addGeofencesHandler. Switching off clears enable and
 * inGeofencingClient on the row and stops geofences. A panel-info request made when the view is
 * created fills in the panel name stored in the row.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.content.DialogInterface

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

class GeoFencingFragment : CommandFragment() {
    private lateinit var enter_button: View
    private lateinit var both_button: View
    private lateinit var exit_button: View

    private lateinit var enter_check : ImageView
    private lateinit var both_check : ImageView
    private lateinit var exit_check : ImageView

    /**
     * Null until a row is loaded for the user or created by the on path of the switch; the trigger
     * button handlers dereference it with !!, so they need it to be set by then.
     */
    var mGeoData : GeoFencingData? = null
    /**
     * Empty until the panel-info response arrives, so a row created before that is built with an
     * empty panel name.
     */
    var mPanelName : String = ""

    private var mGeoMethod = 3

    lateinit var settingBlock : View
    private lateinit var enableToggle : SwitchCompat

    companion object {
        fun newInstance(): GeoFencingFragment {
            return GeoFencingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The logout call casts the host activity, so this fragment has to be hosted by a
        // SingleFragmentActivity.
        addUniqueTokenExpirationListener(object : CommandFragment.TokenExpirationListener {
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })

        val v = inflater!!.inflate(R.layout.fragment_settings_geofencing, container, false)

        enter_button = v.findViewById(R.id.enter_button)
        exit_button = v.findViewById(R.id.exit_button)
        both_button = v.findViewById(R.id.both_button)

        enter_check = v.findViewById(R.id.enter_check)
        exit_check = v.findViewById(R.id.exit_check)
        both_check = v.findViewById(R.id.both_check)

        val db = GeoFencingDatabaseHandler(context)
        mGeoData = db.getGeoDatasByUserId(GlobalInfo.sUserID)

        // Checkmarks reflect the stored method only when a row already exists; otherwise they stay
        // as the layout sets them.
        if (mGeoData != null) {
            updateTriggerRuleView(mGeoData!!)
        }
        settingBlock = v.findViewById(R.id.radio_block)

        enableToggle = v.findViewById(R.id.geo_toggle)
        // Set before the listener is attached, so restoring the initial state does not run the
        // on/off logic.
        enableToggle.isChecked = GlobalInfo.sEnableGeoFencing
        enableToggle.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    // Without ready location data the switch cannot be enabled; the dialog cannot
                    // be cancelled, and its only button closes the activity.
                    if (GlobalInfo.sGeofencingDataReady == false) {
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("")
                        builder.setMessage(R.string.v2_mg_setup_geofencing)
                        builder.setPositiveButton(R.string.v2_ok,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialogInterface: DialogInterface?, which:
                                    Int) {
                                        finishCurrentActivity()
                                    }
                                })
                        val dialog = builder.create()
                        dialog.setCancelable(false)
                        mDialogs.add(dialog)
                        dialog.show()
                    } else {
                        GlobalInfo.sEnableGeoFencing = true
                        settingBlock.visibility = View.VISIBLE

                        // Re-reads the row rather than trusting mGeoData, so values saved
                        // elsewhere since onCreateView are used.
                        mGeoData = db.getGeoDatasByUserId(GlobalInfo.sUserID)
                        if (mGeoData == null) {
                            // The default row takes its location and radius from GlobalInfo and
                            // the panel name known so far.
                            mGeoData = GeoFencingData(GlobalInfo.sUserID, GlobalInfo.sMacID, mPanelName, GlobalInfo.sGeoFencingLat, GlobalInfo.sGeoFencingLong, GlobalInfo.sGeoFencingRadius, 1, 1, 0)
                        }
                        // Forced to 1 for existing rows too; addGeofencing is used here as the
                        // save for both new and existing rows.
                        mGeoData!!.enable = 1
                        updateTriggerRuleView(mGeoData!!)
                        db.addGeofencing(mGeoData!!)

                        // Posts the method stored in the row, not GlobalInfo.sGeofencingMethod, so
                        // the server receives whatever trigger the user last chose.
                        doPostPanelGeofencingSetting(mGeoData!!.method)

                        MainActivity.addGeofencesHandler()
                    }
                } else {
                    GlobalInfo.sEnableGeoFencing = false
                    settingBlock.visibility = View.GONE

                    mGeoData = db.getGeoDatasByUserId(GlobalInfo.sUserID)
                    if (mGeoData != null) {
                        mGeoData!!.enable = 0
                        // Resetting this field here and in each trigger handler clears the row's
                        // client-side geofence state before geofences are stopped or added again.
                        mGeoData!!.inGeofencingClient = 0
                        db.addGeofencing(mGeoData!!)
                    }

                    MainActivity.stopGeofencesHandler()
                }
            }
        })

        // All three trigger handlers follow the same order with their own code (1 enter, 2 exit, 3
        // both): update the row and checkmarks, set the global method, post to the server, save
        // the row, then re-add geofences.
        enter_button.setOnClickListener {
            mGeoData!!.method = 1
            mGeoData!!.inGeofencingClient = 0
            updateTriggerRuleView(mGeoData!!)

            GlobalInfo.sGeofencingMethod = 1
            doPostPanelGeofencingSetting(GlobalInfo.sGeofencingMethod)

            db.addGeofencing(mGeoData!!)
            MainActivity.addGeofencesHandler()
        }

        exit_button.setOnClickListener {
            mGeoData!!.method = 2
            mGeoData!!.inGeofencingClient = 0
            updateTriggerRuleView(mGeoData!!)

            GlobalInfo.sGeofencingMethod = 2
            doPostPanelGeofencingSetting(GlobalInfo.sGeofencingMethod)

            db.addGeofencing(mGeoData!!)
            MainActivity.addGeofencesHandler()
        }

        both_button.setOnClickListener {
            mGeoData!!.method = 3
            mGeoData!!.inGeofencingClient = 0
            updateTriggerRuleView(mGeoData!!)

            GlobalInfo.sGeofencingMethod = 3
            doPostPanelGeofencingSetting(GlobalInfo.sGeofencingMethod)

            db.addGeofencing(mGeoData!!)
            MainActivity.addGeofencesHandler()
        }

        val bothText = v.findViewById<TextView>(R.id.both_text)
        // Builds the combined label from the enter and exit strings instead of a separate
        // resource.
        bothText.text = getString(R.string.v2_push_setting_geo_enter) + " & " + getString(R.string.v2_push_setting_geo_exit)

        doGetPanelInfo()

        return v
    }

    override fun onResume() {
        super.onResume()

        // setChecked calls the listener only when the state actually changes, so a global flag
        // that differs from the switch reruns the full on or off path, including the server post.
        enableToggle.isChecked = GlobalInfo.sEnableGeoFencing
        if (GlobalInfo.sEnableGeoFencing) {
            settingBlock.visibility = View.VISIBLE
        } else {
            settingBlock.visibility = View.GONE
        }
    }

    private fun doGetPanelInfo() {
        val command = HomePortalCommands.PANEL_INFO
        val params = JSONObject()

        sendRESTCommand(command, GlobalInfo.sToken, params, object :
                VolleyResponseListener(this@GeoFencingFragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // The cast relies on the listener having been built with this fragment as its
                // reference.
                val fragment =  referencedFragment as GeoFencingFragment
                val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                if (result) {
                    val data = responseJsonObject.getJSONObject("data")
                    if (data != null) {
                        // getString throws if "name" is missing, so a response without a name
                        // leaves the row unchanged.
                        mPanelName = data.getString("name")

                        val db = GeoFencingDatabaseHandler(fragment.context)

                        // With no row yet, the name is only kept in mPanelName and is written when
                        // the switch later creates a row.
                        if (mGeoData != null) {
                            mGeoData!!.panelName = mPanelName
                            db.addGeofencing(mGeoData!!)
                        }
                    }
                }
            }
        }, object : VolleyErrorListener (this@GeoFencingFragment, true, command) {
            // Empty override: this request does nothing further on a network error.
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }

    /**
     * Hides all three checkmarks first, then shows one; for example method 2 leaves only
     * exit_check visible, and any value outside 1 to 3 leaves all of them hidden.
     */
    fun updateTriggerRuleView(geoData: GeoFencingData) {
        enter_check.visibility = View.GONE
        exit_check.visibility = View.GONE
        both_check.visibility = View.GONE

        when (geoData.method) {
            1 -> {
                enter_check.visibility = View.VISIBLE
            }
            2 -> {
                exit_check.visibility = View.VISIBLE
            }
            3 -> {
                both_check.visibility = View.VISIBLE
            }
            else -> {

            }
        }

    }

    /**
     * The radius comes from GlobalInfo rather than the row, and the method is sent as a string, so
     * method 3 posts "3".
     */
    fun doPostPanelGeofencingSetting(method : Int) {
        val params = JSONObject()
        params.put("radius", GlobalInfo.sGeoFencingRadius)
        params.put("geo_fencing", method.toString())

        sendRESTCommand(HomePortalCommands.GEOFENCING_POST, GlobalInfo.sToken, params,
            PostResponseListener(this, true), PostErrorListener(
            this, true, HomePortalCommands.GEOFENCING_POST), true, null)
    }

    /**
     * Nested rather than inner, so it holds the fragment only through the constructor argument;
     * the check result is ignored apart from the error toast it may show.
     */
    private class PostResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    /**
     * Empty override: a failed geofencing post adds no handling of its own.
     */
    private class PostErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }

    }
}
