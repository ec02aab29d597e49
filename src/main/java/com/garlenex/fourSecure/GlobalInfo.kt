/*
 * Process-wide singleton holding mutable session state: login token and user identifiers, panel
 * IDs, user level and flags, display units, geofencing settings and area data, plus constant
 * bundle and shared-preference keys. Every field is a plain var with no synchronization, so any
 * code can read or overwrite it, and these defaults hold until something assigns new values.
 */
package com.garlenex.fourSecure

import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.helpers.LevelType

import org.json.JSONArray

object GlobalInfo
{
    var sToken: String = ""
    var sXML_Version: Int = 6
    var sUserID: String = ""
    // the password of this login, for binding the fingerprint login; stored only when the user is remembered
    var sLoginPassword: String = ""
    var sId: String = ""
    var sMacID: String = ""
    var sMasterMacID: String = ""
    var sUserInfo: UserInfo = UserInfo("", "", "", "", "", 0)
    var sFMVersion: String = ""
    var sAskedRecordAudioPermission: Boolean = false
    var sServicePlanLevel: String = "0"
    var sRegisterNewPanelUser: Boolean = true

    var sBioActivated: String = "0"
    var sIsFingerprintLogin: Boolean = false
    var sSecomUserLevel = LevelType.Manager
    var sIsMasterUser: Boolean = false

    var sIpcamViewTime: String = "3"
    var sTempertureFormat: String = "C"
    var sWeightFormat: String = "kg"

    var sArmLoading: Boolean = false
    var sAreaInfo: JSONArray = JSONArray()
    var sEnableGeoFencing: Boolean = false
    var sGeofencingMethod: Int = 1
    var sGeoFencingLat: Float = 0F
    var sGeoFencingLong: Float = 0F
    var sGeoFencingRadius: Float = 0F
    var sGeofencingDataReady: Boolean = false

    var sSecurity: String = "0"
    var sPers: String = "0"
    var sMedical: String = "0"

    // Changing these key strings stops already stored bundle or preference values from being found
    // under the new key.
    val BUNDLE_STRING_FW_VERSION = "com.garlenex.4secure.main_activity.bundle.fwversion"
    val BUNDLE_BOOLEAN_LOGIN_INDICATOR = "com.garlenex.4secure.main_activity.bundle.login"

    val SHARED_PREF_KEY_GEO_FENCING = "climax.com.fourSecure.main.sharedpref.geofencing"
    val SHARED_PREF_KEY_LAST_GCM_ID =  "climax.com.fourSecure.main.sharedpref.lastGCMID"

}
