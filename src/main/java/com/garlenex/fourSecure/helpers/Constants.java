/*
 * Holds the app's shared numeric codes, the key strings for its stored preferences, and label and
 * link strings loaded from app resources. The int values are compile-time constants, so reading
 * one does not load the class. Reading any other field, or calling any method, first runs the
 * resource lookups for the string fields.
 */
package com.garlenex.fourSecure.helpers;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;

public class Constants {
    /**
     * Codes 0 and 1 tell whether a login came from typed input or from the fingerprint path.
     */
    public static final int LOGIN_FROM_EDITTEXT = 0;
    public static final int LOGIN_FROM_FINGERPRINT = 1;

    public static final int WIFI_SETUP_LOGIN = 0;
    public static final int WIFI_SETUP_ADD_CAM = 1;
    public static final int WIFI_SETUP_EDIT_CAM = 2;

    /**
     * These menu positions are numbered separately from the camera type codes below, so Z1 is item
     * 1 while CAM_TYPE_Z_SERIES is 2; convert between them rather than passing one as the other.
     */
    public static final int WIFI_SETUP_ITEM_HPGW = 0;
    public static final int WIFI_SETUP_ITEM_Z1 = 1;
    public static final int WIFI_SETUP_ITEM_VDP = 2;
    public static final int WIFI_SETUP_ITEM_R1 = 3;
    public static final int WIFI_SETUP_ITEM_R3 = 4;

    public static final int P2P_SESSION_KICK_PERIOD = 20000;
    public static final int P2P_KEEP_ALIVE_TIMEOUT = 60;

    public static final int CAM_TYPE_Z_SERIES = 2;
    public static final int CAM_TYPE_VDP = 3;
    public static final int CAM_TYPE_R1 = 4;
    public static final int CAM_TYPE_R3 = 5;

    public static final int Z1_PANIC_BEEP_DURATION_SECS = 180;

    /**
     * Levels rise from suspended at 0 to premium plus at 3.
     */
    public static final int VOUCHER_LEVEL_SUSPEND = 0;
    public static final int VOUCHER_LEVEL_BASIC = 1;
    public static final int VOUCHER_LEVEL_PREMIUM = 2;
    public static final int VOUCHER_LEVEL_PREMIUM_PLUS = 3;

    /**
     * Fetched once, when the class is first loaded, so UIHelper must be able to read resources by
     * then; the value then stays fixed.
     */
    public static final String URL_BILLING_PAGE = UIHelper.INSTANCE.getResString(R.string.billing_link);

    /**
     * Each key getter returns a fixed literal. Changing a literal makes values saved under the old
     * key unreachable.
     */
    public static String getSharedPrefKeyUserName() {
        return "com.garlenex.homeportal.gx_tw_username";
    }
    public static String getSharedPrefKeyUserID() {
        return "com.garlenex.homeportal.gx_tw_userid";
    }
    public static String getSharedPrefKeyPassword() {
        return "com.garlenex.homeportal.gx_tw_password";
    }
    public static String getSharedPrefKeyRememberUserCheckboxState() {
        return "com.garlenex.homeportal.gx_tw_rememberme";
    }
    public static String getSharedPrefKeySpinnerFragment() {
        return "com.garlenex.homeportal.gx_tw_z1home_spinnerfragment";
    }

    public static String getSharedPrefKeyLastLoginUserName() {
        return "com.garlenex.homeportal.gx_tw_lastloginusername";
    }

    public static String getSharedPrefKeyStartupPage() {
        return "com.garlenex.homeportal.gx_tw_startuppage";
    }

    public static String getSharedPreKeyLoginType() {
        return "com.garlenex.homeportal.gx_tw_logintype";
    }

    public static String getSharedPreKeyFingerprintBindingUserID() {
        return "com.garlenex.homeportal.gx_tw_fingerprint_bindinguser";
    }

    public static String getSharePreKeyFingerprintBindingUserLoginInfo() {
        return "com.garlenex.homeportal.gx_tw_fingerprint_bindinguser_logininfo";
    }

    public static String getSharePreKeyMacID() {
        return "com.garlenex.homeportal.gx_tw_MacID";
    }
    public static String getShareIsBioLoginActived() {
        return "com.garlenex.homeportal.gx_tw_loginActive";
    }
    public static String getSharePreKeyGeoLatKey() {
        // The key is rebuilt on every call from the current MAC ID, so each device stores its own
        // location. The colons are then stripped, so an ID of AA:BB gives the key ending
        // geo_lat_AABB.
        return ("com.garlenex.homeportal.gx_tw_geo_lat_" + GlobalInfo.INSTANCE.getSMacID()).replace(":","");
    }
    public static String getSharePreKeyGeoLongKey() {
        return ("com.garlenex.homeportal.gx_tw_geo_long_" + GlobalInfo.INSTANCE.getSMacID()).replace(":","");
    }
    public static String getSharePreKeyGeoRadiusKey() {
        return ("com.garlenex.homeportal.gx_tw_geo_Radius_" + GlobalInfo.INSTANCE.getSMacID()).replace(":","");
    }

    /**
     * Each request code is distinct, so the permission result callback can tell which request it
     * is answering.
     */
    public static final int PERMISSION_REQUEST_CODE_AUDIO_RECORD = 100;
    public static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 200;
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 300;
    public static final int PERMISSION_REQUEST_RECORD_AUDIO = 400;

    /**
     * These setting labels come from string resources and are looked up at the same one-time load
     * as the billing link.
     */
    public static final String CAM_SETTING_DEVICE_NAME = UIHelper.INSTANCE.getResString(R.string.v2_de_name);
    public static final String CAM_SETTING_VIDEO_ADJUSTMENT = UIHelper.INSTANCE.getResString(R.string.v2_cm_hd_video_adjustment);
    public static final String CAM_SETTING_SPEAKER_VOLUME = UIHelper.INSTANCE.getResString(R.string.v2_hd_chime_volume);
    public static final String CAM_SETTING_MOTION_DETECTED = UIHelper.INSTANCE.getResString(R.string.v2_cm_motion_detection);
    public static final String CAM_SETTING_SD_CARD_RECORDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_setting_sdrecording);
    public static final String CAM_SETTING_DOORLOCK_BINDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_doorlock_binding);
    public static final String CAM_SETTING_ROLLER_SHUTTER_BINDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_roller_shutter_binding);
    public static final String CAM_SETTING_WIFI_SETUP = UIHelper.INSTANCE.getResString(R.string.v2_wifi_setup);

}
