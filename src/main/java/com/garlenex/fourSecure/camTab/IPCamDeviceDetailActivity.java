/*
 * Shows one IP camera's P2P detail screen, either to view a device or to answer an incoming call.
 * The two static factories put the device area, zone, optional MAC and two flags into the Intent.
 * onCreate copies them into fields, and createFragment hands those fields to the fragment it
 * builds. The window is set to wake and show over the lock screen. The Back key goes to the
 * fragment rather than closing the activity.
 */
package com.garlenex.fourSecure.camTab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.lang.ref.WeakReference;

public class IPCamDeviceDetailActivity extends SingleFragmentActivity {
    /**
     * Weak so the activity does not keep a detached fragment alive; it is assigned only in
     * createFragment.
     */
    private WeakReference<CommandFragment> mFragmentWeakReference;
    private boolean mIsIncomingCall = false;
    private boolean mIsForceLogin = false;
    @Nullable
    private String mDeviceArea = null;
    @Nullable
    private String mDeviceZone = null;
    /**
     * Only newIntent supplies a MAC; the incoming-call intent has none, so this stays null in that
     * mode.
     */
    @Nullable
    private String mVDPMac  = null;

    @NonNull
    @Override
    protected Fragment createFragment() {
        IPCamP2PDeviceDetailFragment fragment = IPCamP2PDeviceDetailFragment.newInstance();
        // The values are set straight on the fragment's fields, so they must already be read from
        // the Intent when createFragment runs.
        fragment.mDeviceArea = mDeviceArea;
        fragment.mDeviceZone = mDeviceZone;
        fragment.mVDPMac = mVDPMac;
        fragment.mIsIncomingCall = mIsIncomingCall;
        fragment.mIsForceLogin = mIsForceLogin;
        mFragmentWeakReference = new WeakReference<>(fragment);
        return fragment;
    }

    @NonNull
    public static Intent newIntent(@NonNull Context packageContext, String area, String zone, String mac) {
        Intent intent = new Intent(packageContext, IPCamDeviceDetailActivity.class);
        intent.putExtra("IPCAM_DEVICE_AREA", area);
        intent.putExtra("IPCAM_DEVICE_ZONE", zone);
        intent.putExtra("IPCAM_DEVICE_MAC", mac);
        intent.putExtra("IPCAM_INCOMING_CALL", false);
        intent.putExtra("IS_FORCED_LOGIN", false);
        return intent;
    }

    @NonNull
    public static Intent newIncomingCallIntent(@NonNull Context packageContext, String area, String zone, boolean isForceLogin) {
        Intent intent = new Intent(packageContext, IPCamDeviceDetailActivity.class);
        intent.putExtra("IPCAM_DEVICE_AREA", area);
        intent.putExtra("IPCAM_DEVICE_ZONE", zone);
        intent.putExtra("IPCAM_INCOMING_CALL", true);
        intent.putExtra("IS_FORCED_LOGIN", isForceLogin);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are filled before super.onCreate so they are in place if the base class builds
        // the fragment during its own onCreate.
        mDeviceArea = getIntent().getStringExtra("IPCAM_DEVICE_AREA");
        mDeviceZone = getIntent().getStringExtra("IPCAM_DEVICE_ZONE");
        mVDPMac = getIntent().getStringExtra("IPCAM_DEVICE_MAC");
        mIsIncomingCall = getIntent().getBooleanExtra("IPCAM_INCOMING_CALL", false);
        // A missing extra defaults to false, so the screen opens in plain viewing mode.
        mIsForceLogin = getIntent().getBooleanExtra("IS_FORCED_LOGIN", false);
        super.onCreate(savedInstanceState);

        // These flags let an incoming call light the screen and appear over the lock screen
        // without the user unlocking first.
        Window wind = this.getWindow();
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 handles only the first press of a held Back key and ignores
        // auto-repeats.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            CommandFragment fragment = mFragmentWeakReference.get();

            // Skips the call if the fragment was collected or is no longer attached.
            if (fragment != null && fragment.isAdded()) {
                // In call mode Back hangs up; otherwise it goes to the fragment's own back
                // handling.
                if(mIsIncomingCall) {

                    ((IPCamP2PDeviceDetailFragment)fragment).hangupPressed();
                } else {
                    ((IPCamP2PDeviceDetailFragment)fragment).backKeyPressed();
                }
            }

            // Back is consumed even when no fragment handled it, so this method never closes the
            // activity; closing is left to the fragment.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceDetailActivity][onResume]");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceDetailActivity][onDestroy]");
    }
}
