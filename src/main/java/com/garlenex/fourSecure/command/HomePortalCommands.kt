/*
 * Builds full request URLs for the home portal server as string constants, each made by appending
 * a fixed path to a base URL read from the string resource base_url. Every endpoint is a lazy
 * property, so its string is built on first access and then reused for the life of the process,
 * while commandPrefix re-reads the resource on each access. Curly-brace tokens such as {id},
 * {userId} or {limit} stay in the text for callers to replace before sending. Several properties
 * hold the same path, and the HTTP method used with them is chosen by the calling code, not here.
 */
package com.garlenex.fourSecure.command

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * As a singleton, every caller shares the same cached strings. The first access of any endpoint
 * needs the resource lookup in UIHelper to be usable at that moment.
 */
object HomePortalCommands {
    /**
     * Returns the base URL fresh on each read. Paths are appended with no separator, so base_url
     * must end with a slash: a base of "X/" yields "X/api/auth/login" for AUTH_LOGIN, while "X"
     * would give "Xapi/auth/login".
     */
    val commandPrefix: String
        get() = UIHelper.getResString(R.string.base_url)

    /**
     * 登入
     * URL : /api/auth/login
     */
    val AUTH_LOGIN by lazy { "${commandPrefix}api/auth/login" }

    /**
     * 登出
     * URL : /api/auth/logout
     */
    val AUTH_LOGOUT by lazy { "${commandPrefix}api/auth/logout" }

    /**
     * 檢查 Token
     * URL : /api/auth/check
     */
    val AUTH_CHECK by lazy { "${commandPrefix}api/auth/check" }

    /**
     * Shares the api/auth prefix with the login, logout and check endpoints above, and like them
     * has no token to replace.
     */
    val AUTH_MOBILE_TOKEN by lazy { "${commandPrefix}api/auth/mobile-token" }

    /**
     * 設備 API
     */
    val DEVICE_DBT_DEVICETYPE by lazy { "${commandPrefix}api/device/dbt/{deviceType}" }
    /**
     * Unlike DEVICE_DBT_DEVICETYPE just above, which carries a {deviceType} token to replace, this
     * path is complete as built.
     */
    val DEVICE_TAISEIA by lazy { "${commandPrefix}api/device/taiseia" }

    /**
     * 取得新手上路資料
     * */
    val GET_PANEL_LEARNING by lazy { "${commandPrefix}api/device/taiseia/panel-learning" }

    /**
     * 送出新手上路資料
     * */
    val POST_PANEL_LEARNING by lazy { "${commandPrefix}api/device/taiseia/panel-learning" }

    /**
     * 更新主機資訊
     * */
    val PUT_PANEL_INFO by lazy { "${commandPrefix}api/device/taiseia/panel-info" }

    /**
     * 更新使用者
     */
    val REGISTER_USER_PUT by lazy { "${commandPrefix}api/register/user" }

    /**
     * 使用者報表設定
     * */
    val USER_REPORT_SETTINGS by lazy { "${commandPrefix}api/register/reportSettings" }

    /**
     * 取得 email 報表內容
     * */
    val GET_USER_MAIL_REPORT by lazy { "${commandPrefix}api/register/report/mail" }

    /**
     * 取得 sms 報表內容
     * */
    val GET_USER_SMS_REPORT by lazy { "${commandPrefix}api/register/report/sms" }

    /**
     * 取得系統語系
     * */
    val USER_LANGUAGE_GET by lazy { "${commandPrefix}api/register/language" }

    /**
     * Builds the same text as GET_USER_MAIL_REPORT, and the line below matches
     * GET_USER_SMS_REPORT. Each lazy property caches its own copy, so either name yields an equal
     * string.
     */
    val USER_MAIL_REPORT by lazy { "${commandPrefix}api/register/report/mail" }
    val USER_SMS_REPORT by lazy { "${commandPrefix}api/register/report/sms" }

    val USER_TIME_ZONE_POST by lazy { "${commandPrefix}api/register/timeZone" }

    val DEVICE_TOTAL_ENERGY by lazy { "${commandPrefix}api/device/dbt/totalEnergy" }
    val DEVICE_THERMOSTAT by lazy { "${commandPrefix}api/device/dbt/thermostat" }
    val DEVICE_WSS_CONTROL by lazy { "${commandPrefix}api/device/dbt/wss/control" }
    val DEVICE_WSS_SET by lazy { "${commandPrefix}api/device/dbt/wss/set" }
    val DEVICE_UPIC5_CONTROL by lazy { "${commandPrefix}api/device/dbt/upic5/control" }
    val DEVICE_UPIC5_ITEM by lazy { "${commandPrefix}api/device/dbt/upic5/item" }
    /**
     * Holds two tokens, {id} in the path and {limit} in the query string, and both must be
     * replaced. For example, id 5 and limit 20 give ".../panel-device/5/status?limit=20".
     */
    val POST_PANEL_DEVICE by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/status?limit={limit}" }

    val REGISTER_PANEL by lazy { "${commandPrefix}api/register/panel" }
    val REGISTER_FORGOT by lazy { "${commandPrefix}api/register/forgot" }
    val REGISTER_USER_POST by lazy { "${commandPrefix}api/register/user" }
    /**
     * This property, REGISTER_USER_DELETE and USER_INFO below all resolve to
     * api/register/user/{userId}. Only the request verb chosen by the caller separates them.
     */
    val REGISTER_CHECK_USER_ID by lazy { "${commandPrefix}api/register/user/{userId}" }
    val REGISTER_USER_DELETE by lazy { "${commandPrefix}api/register/user/{userId}" }
    val PANEL_ACCOUNT by lazy { "${commandPrefix}api/register/panel/account" }

    /**
     * The panel id goes into the query string as id={panelId}, unlike PANEL_ACCOUNT above, which
     * has no query.
     */
    val PANEL_ACCOUNT_LIST by lazy { "${commandPrefix}api/register/panel/account?id={panelId}" }
    /**
     * Sits under api/taiseia rather than the api/device/taiseia branch used by the other panel
     * device endpoints.
     */
    val PANEL_DEVICES by lazy { "${commandPrefix}api/taiseia/panelDevicesAPI" }

    val PANEL_DEVICES_NAME by lazy { "${commandPrefix}api/register/panelDeviceName" }

    val PANEL_STATUS by lazy { "${commandPrefix}api/setting/panel-status" }
    /**
     * Ends in statusrealtime. POST_PANEL_DEVICE shares the same panel-device/{id} stem but ends in
     * status with a limit query.
     */
    val PANEL_DEVICE_STATUS by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/statusrealtime" }

    val USER_INFO by lazy { "${commandPrefix}api/register/user/{userId}" }
    val USER_PASSWORD by lazy { "${commandPrefix}api/register/user/{userId}/pass" }
    /**
     * Needs two tokens replaced, {userId} and {panelId}. With user 7 and panel 3, the path becomes
     * api/register/user/7/panel/3.
     */
    val USER_CHANGE_ROLE by lazy { "${commandPrefix}api/register/user/{userId}/panel/{panelId}" }



    val USER_INFO_POST by lazy { "${commandPrefix}api/register/user" }

    val USER_PUSHED by lazy { "${commandPrefix}api/register/userPushed" }


    /**
     * Device APIs
     * */
    val GROUP_GROUP_DATA by lazy { "${commandPrefix}api/device/dbt/group/{id}" } // Init
    /**
     * The POST form has no {id} because it targets the group collection. The PUT and DELETE forms
     * below repeat the {id} path of GROUP_GROUP_DATA.
     */
    val GROUP_GROUP_DATA_POST by lazy { "${commandPrefix}api/device/dbt/group" } // Init
    val GROUP_GROUP_DATA_PUT by lazy { "${commandPrefix}api/device/dbt/group/{id}" } // Init
    val GROUP_GROUP_DATA_DELETE by lazy { "${commandPrefix}api/device/dbt/group/{id}" } // Init

    /**
     * Group membership and each per-type group action use their own fixed path under
     * api/device/dbt rather than a token, so there is one property per device type.
     */
    val GROUP_GROUP_DEVICES_POST by lazy { "${commandPrefix}api/device/dbt/groupDevice" }
    val GROUP_GROUP_DEVICES_DELETE by lazy { "${commandPrefix}api/device/dbt/groupDevice/{id}" }
    val GROUP_GROUP_SWITCH_POST by lazy { "${commandPrefix}api/device/dbt/groupSwitch" }
    val GROUP_GROUP_DIMMER_POST by lazy { "${commandPrefix}api/device/dbt/groupDimmer" }
    val GROUP_GROUP_RADIATOR_POST by lazy { "${commandPrefix}api/device/dbt/groupRadiator" }
    val GROUP_GROUP_HUE_POST by lazy { "${commandPrefix}api/device/dbt/groupHue" }
    val GROUP_GROUP_SHUTTER_POST by lazy { "${commandPrefix}api/device/dbt/groupShutter" }
    val GROUP_GROUP_THERMOSTAT_POST by lazy { "${commandPrefix}api/device/dbt/groupThermostat" }

    val ROOM_ROOM_DATA by lazy { "${commandPrefix}api/device/dbt/room/{id}" } // Init
    val ROOM_ROOM_DATA_POST by lazy { "${commandPrefix}api/device/dbt/room" } // Init
    val ROOM_ROOM_DATA_PUT by lazy { "${commandPrefix}api/device/dbt/room/{id}" } // Init
    val ROOM_ROOM_DATA_DELETE by lazy { "${commandPrefix}api/device/dbt/room/{id}" } // Init

    /**
     * The roomDevice paths mirror the groupDevice ones above, with an added PUT form that carries
     * {id}.
     */
    val ROOM_ROOM_DEVICES_POST by lazy { "${commandPrefix}api/device/dbt/roomDevice" } // Init
    val ROOM_ROOM_DEVICES_DELETE by lazy { "${commandPrefix}api/device/dbt/roomDevice/{id}" } // Init
    val ROOM_ROOM_DEVICES_PUT by lazy { "${commandPrefix}api/device/dbt/roomDevice/{id}" } // Init

    val ROOM_UNUSED_DEVICES by lazy { "${commandPrefix}api/device/dbt/unUsedDevice" } // Init

    /**
     * Starts with files/ instead of api/, and {path} is the file path segment to fill in.
     */
    val ROOM_IMAGE by lazy { "${commandPrefix}files/image/room/{path}" }

    /** Panel APIs */
    val PANEL_DEVICE_PUT by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}" } // Init
    /**
     * Appends /control to the same panel-device/{id} path that PANEL_DEVICE_PUT and PANEL_DEVICE
     * use.
     */
    val PANEL_DEVICE_CONTROL by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/control" } // Init
    val SET_DEVICES_POST by lazy { "${commandPrefix}api/device/taiseia/setDevices" }

    /** Auth APIs */
    val PANEL_ONLINE by lazy { "${commandPrefix}api/auth/panel-online/{id}" } // Init
    /**
     * Both panel-online and panel-ready take the panel id in place of {id}.
     */
    val PANEL_READY by lazy { "${commandPrefix}api/auth/panel-ready/{id}" } // Init

    /**
     * HA_RULES and HA_RULE_POST are the same collection path. HA_RULE_PUT and HA_RULE_DELETE add
     * {id} for a single rule.
     */
    val HA_RULES by lazy { "${commandPrefix}api/device/ha/rule" } // Init
    val HA_RULE_POST by lazy { "${commandPrefix}api/device/ha/rule" } // Init
    val HA_RULE_PUT by lazy { "${commandPrefix}api/device/ha/rule/{id}" } // Init
    val HA_RULE_DELETE by lazy { "${commandPrefix}api/device/ha/rule/{id}" } // Init

    /**
     * Appends /enable to a single rule path, so {id} must still be replaced.
     */
    val HA_RULE_ENABLE by lazy { "${commandPrefix}api/device/ha/rule/{id}/enable" }

    val HA_SCENES by lazy { "${commandPrefix}api/device/ha/scene" } // Init
    val HA_SCENE by lazy { "${commandPrefix}api/device/ha/scene/{id}" } // Init
    val HA_SCENE_DELETE by lazy { "${commandPrefix}api/device/ha/scene/{id}" } // Init

    val HA_SCENE_POST by lazy { "${commandPrefix}api/device/ha/scene" } // Init
    /**
     * Appends /apply to a single scene path, where the {id} token names the scene.
     */
    val HA_SCENE_APPLY by lazy { "${commandPrefix}api/device/ha/scene/{id}/apply" } // Init

    val VOUCHER_LEVEL by lazy { "${commandPrefix}api/register/voucher/level" } // Init
    /**
     * Uses the getPanelLevel path, which differs from the voucher/level string shared by
     * VOUCHER_LEVEL and VOUCHER_LEVEL_POST.
     */
    val VOUCHER_LEVEL_GET by lazy { "${commandPrefix}api/register/getPanelLevel" }
    val VOUCHER_LEVEL_POST by lazy { "${commandPrefix}api/register/voucher/level" } // Init

    val EVENT_ALL by lazy { "${commandPrefix}api/history/event/all" } // Init
    val EVENT_EVENT by lazy { "${commandPrefix}api/history/event" } // Init
    val EVENT_UNREAD by lazy { "${commandPrefix}api/history/event/unread" } // Init
    /**
     * Resolves to the same unread path as EVENT_UNREAD, so the two differ only in how callers use
     * them.
     */
    val EVENT_READ_ALL by lazy { "${commandPrefix}api/history/event/unread" } // Init
    val EVENT_REPORT by lazy { "${commandPrefix}api/history/event/report" } // Init
    val EVENT_READ by lazy { "${commandPrefix}api/history/event/read" } // Init

    val EVENT_CAPTURE by lazy { "${commandPrefix}api/history/capture" } // Init

    val IPCAM_DEVICE by lazy { "${commandPrefix}api/device/ipcam/device" } // Init
    val IPCAM_SETTING by lazy { "${commandPrefix}api/device/ipcam/setting" } // Init
    val IPCAM_KEY by lazy { "${commandPrefix}api/device/ipcam/device/key" } // Init
    /**
     * The {op} token sits in the path, not in a query string.
     */
    val IPCAM_SPEAK_OP by lazy { "${commandPrefix}api/device/ipcam/speakOp/{op}" } // Init
    val IPCAM_ANSWER by lazy { "${commandPrefix}api/device/ipcam/answer" } // Init
    val IPCAM_HANGUP by lazy { "${commandPrefix}api/device/ipcam/hangup" } // Init

    val IPCAM_CHECK_CONNECTION by lazy { "${commandPrefix}api/device/ipcam/checkConnectNumber" } // Init
    val REGISTER_IPCAM by lazy { "${commandPrefix}api/device/ipcam/registerIpcam" } // Init
    val IPCAM_LIMIT by lazy { "${commandPrefix}api/device/ipcam/picture/limit" } // Init

    /**
     * Ends with a slash and has no token, so any further segment is appended by the caller.
     */
    val IPCAM_VIDEO by lazy { "${commandPrefix}api/device/ipcam/video_count/" } // Init
    /**
     * Image and video files share the ipcam/camera layout under files/image and files/video, each
     * with a {path} token.
     */
    val IPCAM_MEDIA_IMG by lazy { "${commandPrefix}files/image/ipcam/camera/{path}" } // Init
    val IPCAM_MEDIA_VIDEO by lazy { "${commandPrefix}files/video/ipcam/camera/{path}" } // Init

    val IPCAM_RECORD_VIDEO_CONTROL by lazy { "${commandPrefix}api/device/ipcam/recordControl" } // Init
    val IPCAM_RECORD_VIDEO by lazy { "${commandPrefix}api/device/ipcam/recordVideo" } // Init

    /**
     * P2P video files are read under files/. The PUT and DELETE forms below address a record by
     * {id} under api/.
     */
    val IPCAM_P2P_VIDEO by lazy { "${commandPrefix}files/video/ipcam/p2p/{path}" } // Init
    val IPCAM_P2P_VIDEO_PUT by lazy { "${commandPrefix}api/device/ipcam/ipcamp2p/video/{id}" } // Init
    val IPCAM_P2P_VIDEO_DELETE by lazy { "${commandPrefix}api/device/ipcam/ipcamp2p/video/{id}" } // Init

    val IPCAM_SD_CARD_RECORDING by lazy { "${commandPrefix}api/device/ipcam/sd-card-recording" } // Init
    /**
     * Carries both values in the query string. With a mac of AA and isBeep true, replacing the
     * tokens gives beep?mac=AA&isBeep=true.
     */
    val IPCAM_BEEP by lazy { "${commandPrefix}api/device/ipcam/doorbell/control/beep?mac={mac}&isBeep={isBeep}" } // Init
    val IPCAM_NIGHT_MODE by lazy { "${commandPrefix}api/device/ipcam/change-night-mode" } // Init

    // Geofencing APIs
    val GEOFENCING_POST by lazy{ "${commandPrefix}api/register/geofencing" } // Init

    // PIN_CODES
    val PIN_CODE_ADD by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/pincode" } // Pin Code Add
    /**
     * Add, edit and delete share one pincode path, so the verb decides the action.
     * PIN_CODE_BIND_FP adds /secondfactor to that path.
     */
    val PIN_CODE_PUT by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/pincode" } // Pin Code Edit
    val PIN_CODE_BIND_FP by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/pincode/secondfactor" } // Pin Code Second Factor
    val PIN_CODE_DELETE by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/pincode" } // Pin Code Remove
    // MASTER_CODE
    val MASTER_CODE_GET by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/pincode/master" } // Master Code Get
    /**
     * The master code get, create and update forms are all one path ending in /pincode/master.
     */
    val MASTER_CODE_POST by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/pincode/master" } // Master Code Create
    val MASTER_CODE_PUT by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/pincode/master" } // Master Code Update
    /**
     * Needs both {id} and {pinCodeId} replaced to address one pin code of a panel device.
     */
    val PANEL_PIN_CODE by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}/pincode/{pinCodeId}" }//pin code detail
    val PANEL_MODE by lazy { "${commandPrefix}api/device/taiseia/panel-mode/{id}" }
    val PANEL_MODE_POST by lazy { "${commandPrefix}api/device/taiseia/panel-mode" }
    val PANEL_PASS_CODE by lazy { "${commandPrefix}api/device/taiseia/pass-code/{id}" }
    val PANEL_PRIVATE_GROUP by lazy { "${commandPrefix}api/register/panel/privateGroup" }
    val PANEL_PRIVATE_GROUP_CHANGE by lazy { "${commandPrefix}api/register/panel/privateGroup" }
    val PANEL_INFO by lazy { "${commandPrefix}api/device/taiseia/panel-info/{id}" }
    val PANEL_DEVICE by lazy { "${commandPrefix}api/device/taiseia/panel-device/{id}" }
    /**
     * The query fixes type=2 in the text itself, leaving only {id} for the caller.
     */
    val PANEL_AREA by lazy { "${commandPrefix}api/device/taiseia/panel-Area?type=2&id={id}" }
    // SCAIP
    val SCAIP_POST by lazy { "${commandPrefix}api/method1/scaip" }
    /**
     * Carries three query tokens, {id}, {Lang} and {os}. Callers that replace them by literal text
     * must match that capitalisation.
     */
    val SCAIP_GET by lazy { "${commandPrefix}api/method1/scaip?id={id}&Lang={Lang}&os={os}" }
    val SCAIP_REGISTER by lazy { "${commandPrefix}api/method1/register" }
    val SCAIP_STATUS_POST by lazy { "${commandPrefix}api/method1/status" }
    // Medical
    val MEDICAL_POST_USER by lazy { "${commandPrefix}api/Elderly/update/healthRecord" }
    val MEDICAL_POST_USER_NAME by lazy { "${commandPrefix}api/Elderly/update/healthRecord/name" }
    val MEDICAL_DELETE_USER by lazy { "${commandPrefix}api/Elderly/delete/healthRecord/{id}" }
    val MEDICAL_GET_LAST_RECORD by lazy { "${commandPrefix}api/Elderly/{id}/healthRecord/last" }
    /**
     * Has five tokens to replace: {id}, {Action} and {type} in the path, then {limit} and {date}
     * in the query string.
     */
    val MEDICAL_GET_HISTORY by lazy { "${commandPrefix}api/Elderly/{id}/healthRecord/{Action}/{type}?limit={limit}&date={date}" }
    val MEDICAL_GET_USER by lazy { "${commandPrefix}api/Elderly/{id}/healthRecord" }
    /**
     * Lives under api/Elderly with the medical endpoints above. The capital E is part of the path
     * text as written.
     */
    val BPDR_BIND_RF_POST by lazy { "${commandPrefix}api/Elderly/bpdr/bindRf" }
    // NoticeService
    val NOTICE_SERVICE by lazy { "${commandPrefix}api/register/noticeService" }

}
