/*
 * Base activity that hosts one fragment, supplied by createFragment, in a layout with a toolbar
 * and a drawer, and logs the user out after ten minutes without interaction. The idle check is a
 * delayed Runnable on a main-thread Handler. onResume and each user interaction post it again,
 * onPause and onDestroy remove it, and setMCheckIdle turns the check on or off. Dialogs added to
 * the public mDialogs list are dismissed when the activity is destroyed.
 */
package com.garlenex.fourSecure;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garlenex.fourSecure.helpers.UIHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class SingleFragmentActivity extends AppCompatActivity {
    /**
     * 10 * 60 * 1000 = 600,000 ms, that is ten minutes; the L suffix makes the product a long.
     */
    private static final long IDLE_TIMEOUT_MS = 10 * 60 * 1000L;

    public Toolbar mToolbar;
    public DrawerLayout mDrawerLayout;
    public List<Dialog> mDialogs = new ArrayList<>();

    private boolean mIsCheckIdle = true;
    private final Handler mIdleHandler = new Handler(Looper.getMainLooper());
    private final Runnable mIdleLogout = new Runnable() {
        @Override
        public void run() {
            // Skips the logout while the activity is already finishing.
            if (mIsCheckIdle && !isFinishing()) {
                UIHelper.INSTANCE.logout(SingleFragmentActivity.this, null);
            }
        }
    };

    public SingleFragmentActivity() {
        super();
    }

    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // after a recreation the fragment manager has brought the fragment back already
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        restartIdleTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown pauses while the activity is in the background, and onResume starts a full
        // ten minutes again.
        mIdleHandler.removeCallbacks(mIdleLogout);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Android calls onUserInteraction for key, touch and trackball events sent to the
        // activity, so each one pushes the logout back by the full timeout.
        restartIdleTimer();
    }

    @Override
    protected void onDestroy() {
        mIdleHandler.removeCallbacks(mIdleLogout);
        // Dismisses every tracked dialog before super.onDestroy so that none outlives its window,
        // then empties the list.
        for (Dialog dialog : mDialogs) {
            dialog.dismiss();
        }
        mDialogs.clear();
        super.onDestroy();
    }

    private void restartIdleTimer() {
        // Removing first keeps at most one logout pending; with the check off, nothing is posted
        // again.
        mIdleHandler.removeCallbacks(mIdleLogout);
        if (mIsCheckIdle) {
            mIdleHandler.postDelayed(mIdleLogout, IDLE_TIMEOUT_MS);
        }
    }

    public boolean getMCheckIdle() {
        return mIsCheckIdle;
    }

    public void setMCheckIdle(boolean checkIdle) {
        mIsCheckIdle = checkIdle;
        // Turning the check on starts a full new timeout; turning it off cancels the pending one.
        restartIdleTimer();
    }

    public void hideToolbar(boolean hide) {
        // Needs onCreate to have run, since mToolbar is set there.
        mToolbar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void hideToolbarLogo(boolean hide) {
        var actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hiding sets a transparent color resource as the icon instead of removing the icon.
            actionBar.setIcon(hide ? android.R.color.transparent : R.drawable.titlebar_logo);
        }
    }
}
