/*
 * Configures a FlavorBase subclass whose overrides fix the camera-settings lists, turn on a set of
 * feature switches and supply the service fragments for this build. The three camera-settings
 * methods build identical three-entry arrays, so VDP, R1 and R3 cameras get the same options in
 * the same order. The fragment getters delegate to each fragment's Companion.newInstance() at call
 * time.
 */
package com.garlenex.fourSecure.flavor;

import android.support.v4.app.Fragment;

import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicFragment;
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumFragment;
import com.garlenex.fourSecure.helpers.Constants;

import java.util.ArrayList;
import java.util.List;

public class FlavorBPFlavor extends FlavorBase {

    /**
     * A fresh list is built and copied on each call, so a caller can change the returned array
     * without affecting later calls. Entries come back in the order they are added here.
     */
    @Override
    public String[] getVDPCamSettings() {
        List<String> result = new ArrayList<>();
        result.add(Constants.CAM_SETTING_DEVICE_NAME);
        result.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        result.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        return result.toArray(new String[0]);
    }

    @Override
    public String[] getR1CamSettings() {
        List<String> result = new ArrayList<>();
        result.add(Constants.CAM_SETTING_DEVICE_NAME);
        result.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        result.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        return result.toArray(new String[0]);
    }

    @Override
    public String[] getR3CamSettings() {
        List<String> result = new ArrayList<>();
        result.add(Constants.CAM_SETTING_DEVICE_NAME);
        result.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        result.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        return result.toArray(new String[0]);
    }

    @Override
    public boolean isShowNewUser() {
        return true;
    }

    @Override
    public int newUserDigits() {
        return 8;
    }

    @Override
    public boolean isShowBlaupunktFirstTimeRegistration() {
        return true;
    }

    @Override
    public boolean isShowGSMInfoInHomeTab() {
      return true;
    }

    @Override
    public boolean isShowServiceAndPayment() {
       return true;
    }

    @Override
    public boolean isHideLockinAutomation() {
        return true;
    }

    @Override
    public boolean isFilterBlaupunktMotionDevice() {
        return true;
    }

    @Override
    public boolean isShowBlaupunktMasterCode() {
        return true;
    }

    @Override
    public Fragment getServiceBasicFragment() {
       return ServiceBasicFragment.Companion.newInstance();
    }

    @Override
    public Fragment getServicePremiumFragment() {
        return ServicePremiumFragment.Companion.newInstance();
    }

    @Override
    public boolean isReplaceIPtoDomain() {
        return true;
    }

}
