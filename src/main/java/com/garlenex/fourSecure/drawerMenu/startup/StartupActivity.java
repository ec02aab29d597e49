/*
 * Hosts the startup-page setting screen. The base activity places the fragment returned by
 * createFragment, and onCreate then titles the toolbar and installs it as the action bar.
 */
package com.garlenex.fourSecure.drawerMenu.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class StartupActivity extends SingleFragmentActivity {

    public StartupActivity() {
        super();
    }

    /**
     * Builds an explicit intent that launches this activity.
     */
    public static Intent newIntent(Context packageContext) {
        Intent i = new Intent(packageContext, StartupActivity.class);
        return i;
    }

    @Override
    protected Fragment createFragment() {
        return StartupFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle(R.string.v2_hd_startup_page);
        setSupportActionBar(tb);
    }
}
