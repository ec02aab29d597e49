/*
 * The Automation tab menu, with one button for the rooms page and one for the devices page. Each
 * button goes through showInnerFragment, which swaps the page into the main container and sets the
 * action bar title. The rooms page also takes over the main fragment's toolbar item so that it
 * opens the new-room dialog. After a startup, onResume can jump straight to the page the user
 * saved as their startup page.
 */
package com.garlenex.fourSecure.haTab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.haTab.device.HADeviceFragment;
import com.garlenex.fourSecure.haTab.room.RoomFragment;
import com.garlenex.fourSecure.helpers.Constants;

/**
 * The Automation tab: a menu of its inner pages. An inner page replaces this tab in the main
 * fragment container and goes onto the activity back stack, which the main fragment pops on back.
 */
public class HAFragment extends CommandFragment {
    /**
     * Startup-page values that open a page from this tab. Any other stored value, including the
     * default 0, leaves the menu showing.
     */
    private static final int STARTUP_PAGE_AUTO_ROOM = 3;
    private static final int STARTUP_PAGE_AUTO_DEVICE = 5;

    /** True while an inner page is on the activity back stack. */
    public boolean mIsVisitingInnerFragments = false;

    /** The toolbar add button of the main fragment, shown on the rooms page only. */
    public MenuItem mRoomMenuItem = null;

    /**
     * Set through setFromStartupFlag before the fragment resumes. onResume uses it once.
     */
    private boolean mIsFromStartup = false;

    public static HAFragment newInstance() {
        return new HAFragment();
    }

    public void setFromStartupFlag(boolean isFromStartup) {
        mIsFromStartup = isFromStartup;
    }

    /**
     * Must be set before a page is shown for the toolbar item to change. While it is null, the
     * item is left alone.
     */
    public void setMRoomMenuItem(MenuItem menuItem) {
        mRoomMenuItem = menuItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ha, container, false);
        v.findViewById(R.id.room_button).setOnClickListener(view -> showRoomPage());
        v.findViewById(R.id.device_button).setOnClickListener(view -> showDevicePage());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsFromStartup) {
            // Cleared first, so a later resume, such as popping back from an inner page, does not
            // open the page again.
            mIsFromStartup = false;
            SharedPreferences pref = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
            // The key is the startup-page key followed by the user id, so each user on the device
            // has a separate value. If no value is saved, 0 is used.
            int startupPage = pref.getInt(Constants.getSharedPrefKeyStartupPage() + GlobalInfo.INSTANCE.getSUserID(), 0);
            if (startupPage == STARTUP_PAGE_AUTO_ROOM) {
                showRoomPage();
            } else if (startupPage == STARTUP_PAGE_AUTO_DEVICE) {
                showDevicePage();
            }
        }
    }

    private void showRoomPage() {
        // Kept in a final local so the menu listener below acts on this exact page instance.
        final RoomFragment roomFragment = RoomFragment.Companion.newInstance();
        showInnerFragment(roomFragment, R.string.v2_hd_room);
        if (mRoomMenuItem != null) {
            mRoomMenuItem.setIcon(R.drawable.icon_add_group);
            mRoomMenuItem.setVisible(true);
            mRoomMenuItem.setOnMenuItemClickListener(item -> {
                // The listener stays on the toolbar item after the page is popped. Returning false
                // leaves the click unhandled once the page is no longer attached.
                if (!roomFragment.isAdded()) {
                    return false;
                }
                roomFragment.showEnterRoomNameDialog();
                return true;
            });
        }
    }

    private void showDevicePage() {
        showInnerFragment(HADeviceFragment.Companion.newInstance(), R.string.v2_hd_automation_device);
        if (mRoomMenuItem != null) {
            // The devices page has no add action, so the item the rooms page may have shown is
            // hidden.
            mRoomMenuItem.setVisible(false);
        }
    }

    private void showInnerFragment(Fragment fragment, int titleResID) {
        mIsVisitingInnerFragments = true;
        // Replaces the main container's content, this tab included. addToBackStack lets back bring
        // the tab menu back. The commit runs asynchronously, so the title below is set before the
        // page appears.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null)
                .commit();
        // Assumes the host is an AppCompatActivity; any other host makes this cast throw.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(titleResID);
        }
    }
}
