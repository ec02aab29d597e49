/*
 * Supplies the default answer to each flavor question: layout ids, fragments to show, camera
 * setting lists, service-level data and on-off switches. A flavor subclass overrides only what
 * differs. No method reads or keeps state, and every getter that returns a fragment, array or list
 * builds a new one per call, so callers may change what they get without affecting later calls.
 */
package com.garlenex.fourSecure.flavor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicFragment;
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumFragment;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.mainfragment.GXMainFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.register.RegisterUserActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** Feature switches and layout choices of a market flavor; the defaults every flavor starts from. */
public class FlavorBase {

    // Layouts and fragments

    public int aboutFragmentLayoutResourceID() { return R.layout.fragment_about; }

    public int loginFragmentLayoutResourceID() { return R.layout.fragment_login; }

    /**
     * getMainFragment and getMainFragment_vdp both return a new MainFragment. Only the _brpd
     * variant differs, returning a GXMainFragment typed as MainFragment so that callers treat all
     * three alike.
     */
    public MainFragment getMainFragment() { return MainFragment.Companion.newInstance(); }

    public MainFragment getMainFragment_brpd() { return GXMainFragment.Companion.newInstance(); }

    public MainFragment getMainFragment_vdp() { return MainFragment.Companion.newInstance(); }

    /**
     * By default these two give fragments at levels 1 and 2. The returned fragment's mLevel is
     * what its Save button posts.
     */
    public Fragment getServiceBasicFragment() { return ServiceBasicFragment.Companion.newInstance(); }

    public Fragment getServicePremiumFragment() { return ServicePremiumFragment.Companion.newInstance(); }

    /**
     * All three camera types share one list of eight settings, so a flavor can trim one type's
     * list by overriding only that method.
     */
    public String[] getVDPCamSettings() { return allCamSettings(); }

    public String[] getR1CamSettings() { return allCamSettings(); }

    public String[] getR3CamSettings() { return allCamSettings(); }

    /**
     * The eight settings appear in this fixed order in every returned array.
     */
    private String[] allCamSettings() {
        return new String[]{Constants.CAM_SETTING_DEVICE_NAME, Constants.CAM_SETTING_VIDEO_ADJUSTMENT,
                Constants.CAM_SETTING_SPEAKER_VOLUME, Constants.CAM_SETTING_MOTION_DETECTED,
                Constants.CAM_SETTING_SD_CARD_RECORDING, Constants.CAM_SETTING_DOORLOCK_BINDING,
                Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING, Constants.CAM_SETTING_WIFI_SETUP};
    }

    // Service plan, codes, registration

    /** The service levels offered on the service page (1-3). */
    public ArrayList<Integer> getVoucherLevel() { return new ArrayList<>(Arrays.asList(1, 2, 3)); }

    /**
     * Identity by default, so voucher level 2 maps to 2. A flavor can override it to renumber
     * levels.
     */
    public int mapVoucherLevelToCustomizeLevel(int voucherLevel) { return voucherLevel; }

    public int pinCodeCheckType() { return 0; }

    /** Minimum length of a new user's id and password; 0 = no minimum. */
    public int newUserDigits() { return 0; }

    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() { return RegisterUserActivity.RegisterType.VDP; }

    /** Hook after AQSDetailFragment updated its views; a flavor that shows the AQS level draws it here. */
    public void onPost_AQSDetailFragment_updateViews(View rootView, String aqsLevel, Context ctx) { }

    // Switches

    public boolean hasCallButtonOnLoginFragment() { return false; }

    /**
     * Among the switches from hasCallButtonOnLoginFragment to the end, eleven return true here:
     * all devices at startup, area type, automation tab, BRPD setting, date format, QR code setup,
     * reporting setting, tab text, tag group, toolbar title and VDP. Every other switch returns
     * false.
     */
    public boolean hideFaultAccordingToServicePlan() { return false; }

    public boolean isEnableAddDevice() { return false; }

    public boolean isEnableMotionDetected() { return false; }

    public boolean isEnableServicePlanLevel() { return false; }

    public boolean isEnableUserAccountLimit() { return false; }

    public boolean isFilterBlaupunktMotionDevice() { return false; }

    public boolean isHideLockinAutomation() { return false; }

    public boolean isHidePanelIcon_Sp() { return false; }

    public boolean isReplaceIPtoDomain() { return false; }

    public boolean isReplacePasscodeToMasterCode() { return false; }

    public boolean isShowAlldeviceInStartup() { return true; }

    public boolean isShowAnnouncement_Secom() { return false; }

    public boolean isShowAreaType() { return true; }

    public boolean isShowAutomationTab() { return true; }

    public boolean isShowBRPDsetting() { return true; }

    public boolean isShowBlaupunktFirstTimeRegistration() { return false; }

    public boolean isShowBlaupunktMasterCode() { return false; }

    public boolean isShowCCTV_Sp() { return false; }

    public boolean isShowCode() { return false; }

    public boolean isShowDateFormat() { return true; }

    public boolean isShowDeviceBypass() { return false; }

    public boolean isShowDeviceSelectedMode() { return false; }

    public boolean isShowFingerprint() { return false; }

    public boolean isShowGSMInfoInHomeTab() { return false; }

    public boolean isShowInstallerLogin_Secom() { return false; }

    public boolean isShowInstallerPasscode() { return false; }

    public boolean isShowLoginSettingButton() { return false; }

    public boolean isShowNewUser() { return false; }

    public boolean isShowPanelLocation() { return false; }

    public boolean isShowPanelManagement() { return false; }

    public boolean isShowPlayBackButton() { return false; }

    public boolean isShowQRcodeSetup() { return true; }

    public boolean isShowReportingSetting() { return true; }

    public boolean isShowServiceAndPayment() { return false; }

    public boolean isShowTabText() { return true; }

    public boolean isShowTagGroup() { return true; }

    public boolean isShowTimeZone() { return false; }

    public boolean isShowToolbarSubLogo() { return false; }

    public boolean isShowToolbarTitle() { return true; }

    public boolean isShowVDP() { return true; }

    public boolean isShowWifiWizard() { return false; }

    public boolean isSupportFCM() { return false; }

    public boolean isSupportGeofencing() { return false; }

    public boolean isSupportModeChange() { return false; }

    public boolean isSupportZXRegistration() { return false; }

    public boolean shouldShowLanScanFragment() { return false; }
}
