/*
 * Decides whether a device warning is still needed by checking a per-user list of device SIDs,
 * kept as one JSON string in SharedPreferences. isShowWarning reads that list through loadData,
 * and saveData adds the SID under GlobalInfo.sUserID and rewrites the whole string. The
 * preferences file is chosen by the owning fragment's type, so HA device and IP camera screens
 * keep separate lists. The dialog is built lazily on the first call to show, and a listener can be
 * stored through setOnDismissListener.
 */
package com.garlenex.fourSecure.models

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.app.AlertDialog

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.camTab.IPCamP2PDeviceDetailFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
import com.google.gson.Gson

/**
 *  Warning dialog for a device that is shown until the device SID has been saved for the current user.
 *  Saved SIDs are kept per user in preferences that depend on the owning fragment.
 */
class ShutterControlWarningDialog (internal val fragment: PollingCommandFragment, internal val deviceSid: String
) {

    private val KEY_PREF_HA_DEVICE = "key_pref_ha_device"
    private val KEY_PREF_IP_CAM_DEVICE = "key_pref_ip_cam_device"
    /**
     * The single key whose value holds the JSON map from user ID to saved SIDs, e.g.
     * {"u1":["a","b"]}.
     */
    private val KEY_WARNING_DATA = "key_warning_data"

    private val mWarningDialog : AlertDialog by lazy {
        createWarningDialog(this@ShutterControlWarningDialog)
    }

    /**
     * This reads preferences again on every access, so it turns false as soon as saveData has
     * stored this SID for the current user.
     */
    val isShowWarning: Boolean
        get() = !isDeviceSidExist(deviceSid)


    /**
     * Returns false when nothing is stored, when the user has no entry, or when the user's list
     * lacks the SID.
     */
    private fun isDeviceSidExist(deviceSid: String): Boolean {
        val accounts = loadData()
        if (accounts != null && accounts.containsKey(GlobalInfo.sUserID)) {
            val deviceSids = accounts[GlobalInfo.sUserID]
            val ret = deviceSids?.firstOrNull { it == deviceSid }
            return ret !=null
        }
        return false

    }

    fun show(){
        mWarningDialog.show()
    }

    internal var mOnDismissListener: OnDismissListener? = null

    fun setOnDismissListener(listener: OnDismissListener) {
        mOnDismissListener = listener
    }


    interface OnDismissListener {
        fun onCancel()
        fun onConfirm()
    }

    /**
     * There are three cases: nothing is stored yet, so a new map is built; the user exists, so the
     * SID is appended only if it is absent, and a duplicate writes nothing; or the user is new and
     * gets a one-item list. Each write replaces the whole JSON string through apply.
     */
    internal fun saveData(deviceSid: String) {

        var accounts = loadData()
        if (accounts == null) {
            accounts = HashMap()

            val deviceSids = listOf(deviceSid)
            accounts[GlobalInfo.sUserID] = deviceSids

            val accountsString = Gson().toJson(accounts)
            val pref = getSharedPreference()
            pref.edit().putString(KEY_WARNING_DATA, accountsString).apply()

        } else if (accounts.containsKey(GlobalInfo.sUserID)) {
            // The cast relies on Gson's raw-Map parsing, which turns JSON arrays into mutable
            // lists.
            val deviceSids = accounts[GlobalInfo.sUserID] as MutableList<String>
            val ret = deviceSids.firstOrNull { it == deviceSid }
            if (ret == null ) {
                deviceSids.add(deviceSid)
                accounts[GlobalInfo.sUserID] = deviceSids

                val accountsString = Gson().toJson(accounts)
                val pref = getSharedPreference()
                pref.edit().putString(KEY_WARNING_DATA, accountsString).apply()
            }
        } else {
            // first saved device for this user
            accounts[GlobalInfo.sUserID] = listOf(deviceSid)

            val accountsString = Gson().toJson(accounts)
            val pref = getSharedPreference()
            pref.edit().putString(KEY_WARNING_DATA, accountsString).apply()
        }
    }

    /**
     * An empty string yields null, which saveData treats as nothing being stored yet.
     */
    private fun loadData(): MutableMap<String, List<String>>? {
        val sharedPreferences = getSharedPreference()
        val accountString = sharedPreferences.getString(KEY_WARNING_DATA, "")
        return if (accountString.isNotEmpty())
            Gson().fromJson<MutableMap<String,List<String>>>(accountString, Map::class.java)
        else
            null
    }

    private fun getSharedPreference(): SharedPreferences {
        // javaClass here is this dialog class, so an HA device fragment uses the file
        // com.garlenex.fourSecure.models.ShutterControlWarningDialog.key_pref_ha_device.
        val name = when(fragment) {
            is HADeviceFragment -> javaClass.name + "." + KEY_PREF_HA_DEVICE
            is IPCamP2PDeviceDetailFragment -> javaClass.name + "." + KEY_PREF_IP_CAM_DEVICE
            else -> javaClass.name
        }
        return fragment.context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE)
    }
}
