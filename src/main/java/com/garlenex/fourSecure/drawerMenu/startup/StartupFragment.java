/*
 * Lets the user choose a startup page and stores that choice per user. onCreateView fills two
 * parallel arrays, localized labels in startupPage and page codes in startPageIndex, picking the
 * set by app type, build flavor, service plan level, XML version and panel kind, and then shows
 * the label of the saved page. Tapping the row opens a single-choice dialog over the same arrays,
 * and each pick saves the page code in shared preferences under a key ending in the user id.
 * onCreateView must fill the arrays before the dialog can open.
 */
package com.garlenex.fourSecure.drawerMenu.startup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.fourSecure.BuildConfig;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.flavor.Flavor4SecureEUFlavor;
import com.garlenex.fourSecure.flavor.Flavor4SecureTWFlavor;
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.flavor.FlavorSecu24Flavor;
import com.garlenex.fourSecure.helpers.AppType;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Panel;

public class StartupFragment extends CommandFragment {

    /**
     * Page codes are stored in preferences. They are fixed identifiers, not positions in the
     * dialog list, and that list changes with the configuration.
     */
    public static final int STARTUP_PAGE_SECURITY = 0;
    public static final int STARTUP_PAGE_AUTOMATION = 1;
    public static final int STARTUP_PAGE_AUTO_SCENE = 2;
    public static final int STARTUP_PAGE_AUTO_ROOM = 3;
    public static final int STARTUP_PAGE_AUTO_GROUP = 4;
    public static final int STARTUP_PAGE_AUTO_DEVICE = 5;
    public static final int STARTUP_PAGE_AUTO_RULE = 6;
    public static final int STARTUP_PAGE_CAM = 7;
    public static final int STARTUP_PAGE_EVENT = 8;
    public static final int STARTUP_PAGE_ALLDEVICDE = 9;
    public static final int STARTUP_PAGE_HEALTHCARE = 10;
    public static final int STARTUP_PAGE_ANNOUNCEMENT = 11;

    private TextView currentPage = null;

    /**
     * startupPage and startPageIndex are parallel: entry i of one labels entry i of the other.
     * Both must be replaced together and kept the same length.
     */
    private String[] startupPage = null;
    private int[] startPageIndex = null;

    public static StartupFragment newInstance() {
        return new StartupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is a page code, not a list position, and it applies when the user has saved no
        // choice.
        int defaultstartupPageIndex = 0;

        // Each automation sub-page label is the automation title, a dash, then the sub-page title.
        String mAutomationScene = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_scene);
        String mAutomationRoom = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_room);
        String mAutomationGroup = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_group);
        String mAutomationDevice = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_automation_device);
        String mAutomationRule = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_rule);

        String mSecurity = getString(R.string.v2_hd_security);
        String mAllDevices = getString(R.string.v2_hd_all_device);
        String mAutomation = getString(R.string.v2_hd_automation);
        String mHealthCare = getString(R.string.v2_hd_healthcare);

        String mCam = getString(R.string.v2_hd_cam);
        String mEvent = getString(R.string.v2_hd_event);
        String mAnnouncement = getString(R.string.v2_hd_accouncement);

        // The first matching branch wins, in this order: the GX app type, the th flavor, flavors
        // with service plan levels, the announcement flavor, flavors that hide All Devices, and
        // finally all others.
        if( AppType.Companion.getCurrent() == AppType._GX)
        {
            startupPage = new String[]{mAllDevices, mAutomation, mAutomationScene, mAutomationRoom, mAutomationDevice, mAutomationRule, mHealthCare, mCam, mEvent};
            startPageIndex = new int[]{STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_AUTOMATION, STARTUP_PAGE_AUTO_SCENE, STARTUP_PAGE_AUTO_ROOM, STARTUP_PAGE_AUTO_DEVICE, STARTUP_PAGE_AUTO_RULE, STARTUP_PAGE_HEALTHCARE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
            // GX defaults to the All Devices code 9, and its list has no Security entry for code
            // 0.
            defaultstartupPageIndex = STARTUP_PAGE_ALLDEVICDE;
        }
        else if(BuildConfig.FLAVOR.equals("th")){

            startupPage = new String[]{mSecurity, mAllDevices, mEvent};
            startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_EVENT};
            defaultstartupPageIndex = 0;
        }
        else if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel())
        {
            // The TW, EU and US 4Secure flavors get the full automation list whatever their plan
            // level.
            boolean isNewAutomatPlan = FlavorFactory.getFlavorInstance() instanceof Flavor4SecureTWFlavor ||
                    FlavorFactory.getFlavorInstance() instanceof Flavor4SecureEUFlavor ||
                    FlavorFactory.getFlavorInstance() instanceof Flavor4SecureUSFlavor;

            defaultstartupPageIndex = 0;

            if(isNewAutomatPlan){
                startupPage = new String[]{mSecurity, mAllDevices, mAutomation, mAutomationScene, mAutomationRoom, mAutomationGroup, mAutomationDevice, mAutomationRule, mCam, mEvent};
                startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_AUTOMATION, STARTUP_PAGE_AUTO_SCENE, STARTUP_PAGE_AUTO_ROOM, STARTUP_PAGE_AUTO_GROUP, STARTUP_PAGE_AUTO_DEVICE, STARTUP_PAGE_AUTO_RULE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
            }else {
                // The plan level is a string parsed as an integer, and a non-numeric value throws
                // NumberFormatException. Levels 0 and 1 give Security, All Devices and Events, and
                // level 2 adds Cameras. Level 3 and every other number give the full list.
                switch (Integer.parseInt(GlobalInfo.INSTANCE.getSServicePlanLevel())) {
                    case 0:
                    case 1:
                        startupPage = new String[]{mSecurity, mAllDevices, mEvent};
                        startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_EVENT};
                        defaultstartupPageIndex = 0;
                        break;
                    case 2:
                        startupPage = new String[]{mSecurity, mAllDevices, mCam, mEvent};
                        startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
                        defaultstartupPageIndex = 0;
                        break;
                    case 3:
                        startupPage = new String[]{mSecurity, mAllDevices, mAutomation, mAutomationScene, mAutomationRoom, mAutomationGroup, mAutomationDevice, mAutomationRule, mCam, mEvent};
                        startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_AUTOMATION, STARTUP_PAGE_AUTO_SCENE, STARTUP_PAGE_AUTO_ROOM, STARTUP_PAGE_AUTO_GROUP, STARTUP_PAGE_AUTO_DEVICE, STARTUP_PAGE_AUTO_RULE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
                        defaultstartupPageIndex = 0;
                        break;
                    default:
                        startupPage = new String[]{mSecurity, mAllDevices, mAutomation, mAutomationScene, mAutomationRoom, mAutomationGroup, mAutomationDevice, mAutomationRule, mCam, mEvent};
                        startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_AUTOMATION, STARTUP_PAGE_AUTO_SCENE, STARTUP_PAGE_AUTO_ROOM, STARTUP_PAGE_AUTO_GROUP, STARTUP_PAGE_AUTO_DEVICE, STARTUP_PAGE_AUTO_RULE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
                        defaultstartupPageIndex = 0;
                        break;
                }
            }
        }
        else if ( FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom() )
        {
            // Only this branch offers the announcement page, code 11.
            startupPage = new String[]{mSecurity, mAllDevices, mAutomation, mAutomationScene, mAutomationRoom, mAutomationGroup, mAutomationDevice, mAutomationRule, mCam, mEvent, mAnnouncement};
            startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_AUTOMATION, STARTUP_PAGE_AUTO_SCENE, STARTUP_PAGE_AUTO_ROOM, STARTUP_PAGE_AUTO_GROUP, STARTUP_PAGE_AUTO_DEVICE, STARTUP_PAGE_AUTO_RULE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT, STARTUP_PAGE_ANNOUNCEMENT};
            defaultstartupPageIndex = 0;
        }
        else if ( !FlavorFactory.getFlavorInstance().isShowAlldeviceInStartup() )
        {
            // Full list without All Devices.
            startupPage = new String[]{mSecurity, mAutomation, mAutomationScene, mAutomationRoom, mAutomationGroup, mAutomationDevice, mAutomationRule, mCam, mEvent};
            startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_AUTOMATION, STARTUP_PAGE_AUTO_SCENE, STARTUP_PAGE_AUTO_ROOM, STARTUP_PAGE_AUTO_GROUP, STARTUP_PAGE_AUTO_DEVICE, STARTUP_PAGE_AUTO_RULE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
            defaultstartupPageIndex = 0;
        }
        else
        {
            // With XML version 2 and tag groups hidden, the Group page is left out of the list.
            if ( ( GlobalInfo.INSTANCE.getSXML_Version() == 2 ) && !FlavorFactory.getFlavorInstance().isShowTagGroup() )
            {
                startupPage = new String[]{mSecurity, mAllDevices, mAutomation, mAutomationScene, mAutomationRoom, mAutomationDevice, mAutomationRule, mCam, mEvent};
                startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_AUTOMATION, STARTUP_PAGE_AUTO_SCENE, STARTUP_PAGE_AUTO_ROOM, STARTUP_PAGE_AUTO_DEVICE, STARTUP_PAGE_AUTO_RULE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
                defaultstartupPageIndex = 0;
            }
            else
            {
                // ZX panels drop Security, add Health Care and default to the camera page, code 7.
                if (Panel.Companion.isZXPanel()) {
                    startupPage = new String[]{mAllDevices, mAutomation, mAutomationScene, mAutomationRoom, mAutomationGroup, mAutomationDevice, mAutomationRule, mHealthCare, mCam, mEvent};
                    startPageIndex = new int[]{STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_AUTOMATION, STARTUP_PAGE_AUTO_SCENE, STARTUP_PAGE_AUTO_ROOM, STARTUP_PAGE_AUTO_GROUP, STARTUP_PAGE_AUTO_DEVICE, STARTUP_PAGE_AUTO_RULE, STARTUP_PAGE_HEALTHCARE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
                    defaultstartupPageIndex = STARTUP_PAGE_CAM;
                } else {
                    // The Secu24 flavor gets the short list: Security, All Devices, Cameras and
                    // Events.
                    if (FlavorFactory.getFlavorInstance() instanceof FlavorSecu24Flavor) {
                        startupPage = new String[]{mSecurity, mAllDevices, mCam, mEvent};
                        startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
                        defaultstartupPageIndex = 0;
                    } else {
                        startupPage = new String[]{mSecurity, mAllDevices, mAutomation, mAutomationScene, mAutomationRoom, mAutomationGroup, mAutomationDevice, mAutomationRule, mCam, mEvent};
                        startPageIndex = new int[]{STARTUP_PAGE_SECURITY, STARTUP_PAGE_ALLDEVICDE, STARTUP_PAGE_AUTOMATION, STARTUP_PAGE_AUTO_SCENE, STARTUP_PAGE_AUTO_ROOM, STARTUP_PAGE_AUTO_GROUP, STARTUP_PAGE_AUTO_DEVICE, STARTUP_PAGE_AUTO_RULE, STARTUP_PAGE_CAM, STARTUP_PAGE_EVENT};
                        defaultstartupPageIndex = 0;
                    }
                }
            }
        }

        // Copied into a local that is never reassigned, so the click listener below can capture
        // it; the variable above is reassigned in the branches and cannot be captured.
        int defaultPage = defaultstartupPageIndex;
        // When the session token expires, this listener logs out through the hosting activity.
        CommandFragment.Companion.addUniqueTokenExpirationListener(new TokenExpirationListener() {
            @Override
            public void onTokenExpired() {
                UIHelper.INSTANCE.logout((SingleFragmentActivity) getActivity(), null);
            }
        });

        // Inflate the layout
        View v = inflater.inflate(R.layout.fragment_settings_startuppage, container, false);

        // The whole row opens the picker, not only the text inside it.
        RelativeLayout startupButton = (RelativeLayout)v.findViewById(R.id.startup_button);

        startupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show the alert dialog
                showPushSettingsAlertDialog(defaultPage);
            }
        });

        currentPage = (TextView)v.findViewById(R.id.startup_current);
        // The saved code is read from the preferences file named by the last-GCM-id key, under the
        // startup-page prefix plus the user id. With nothing saved, the default from the chosen
        // branch is used.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        int startupIndex = sharedPref.getInt(Constants.getSharedPrefKeyStartupPage() + GlobalInfo.INSTANCE.getSUserID(), defaultstartupPageIndex);
        if ( currentPage != null )
        {
            // Finds the position whose code equals the saved one and shows its label. For example,
            // in the th list codes {0, 9, 8}, a saved 8 matches position 2 and shows the Event
            // label. A saved code missing from this list leaves the text view as the layout set
            // it.
            for (int i = 0; i < startPageIndex.length; i++) {
                int idx = startPageIndex[i];
                if (idx == startupIndex) {
                    currentPage.setText(startupPage[i]);
                    break;
                }
            }
        }

        return v;
    }

    /**
     * defvalue is the page code to assume when nothing is saved, and the saved page is shown
     * preselected.
     */
    private void showPushSettingsAlertDialog(int defvalue) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The Apply handler is empty, so the button only closes the dialog; the choice is
                // already saved on each tap in the list.
                builder.setPositiveButton(R.string.v2_apply, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

        // List all page
        String[] items = new String[startupPage.length];
        // items is a copy of startupPage that is handed to the dialog.
        for (int i = 0; i < startupPage.length; i++) {
            items[i] = startupPage[i];
        }

        SharedPreferences sharedPref = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        int startupIndex = sharedPref.getInt(Constants.getSharedPrefKeyStartupPage() + GlobalInfo.INSTANCE.getSUserID(), defvalue);

        // selID is a list position. It stays 0, the first item, when the saved code is not in the
        // list. With the Secu24 codes {0, 9, 7, 8}, a saved 7 gives selID 2.
        int selID = 0;
        for (int i = 0; i < startPageIndex.length; i++) {
            int idx = startPageIndex[i];
            if (idx == startupIndex) {
                selID = i;
                break;
            }
        }

        if ( ( GlobalInfo.INSTANCE.getSXML_Version() == 2 ) && !FlavorFactory.getFlavorInstance().isShowTagGroup() )
        {
            if ( startupIndex >= STARTUP_PAGE_AUTO_GROUP ) {
                startupIndex--;
            }
        }

        // A tap saves the code at the tapped position, not the position itself, so the choice
        // still points to the same page when the list differs in another configuration. In the th
        // list, tapping position 1 stores 9.
        AlertDialog dialog = builder.setSingleChoiceItems(items, selID, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                SharedPreferences sharedPref = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(Constants.getSharedPrefKeyStartupPage() + GlobalInfo.INSTANCE.getSUserID(), startPageIndex[item]);
                // commit writes to storage before returning, so the saved value is on disk before
                // the label changes.
                editor.commit();
                currentPage.setText(startupPage[item]);
            }
        })
                .create();

        // The dialog is added to the fragment's inherited dialog list before it is shown.
        getMDialogs().add(dialog);
        dialog.show();
    }
}
