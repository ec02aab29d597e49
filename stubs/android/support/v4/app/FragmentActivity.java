// Stand-in for the support library's android.support.v4.app.FragmentActivity: a framework Activity
// whose lifecycle, activity results, permission results, options menu and back key drive the
// support fragments of getSupportFragmentManager().
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.HashMap;

public class FragmentActivity extends Activity {
    private static final String TAG = "FragmentActivity";
    private static final int MAX_PENDING_REQUESTS = 0xffff - 1;

    final FragmentManager mFragments = new FragmentManager(this, null);
    private boolean mCreated;
    private final HashMap<Integer, Fragment> mPendingFragmentRequests = new HashMap<>();
    private int mNextCandidateRequestIndex;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The savedInstanceState bundle is not used to recreate fragments in this stub, unlike the
        // support library, whose FragmentActivity restores the fragments it saved in
        // onSaveInstanceState.
        mFragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mCreated) {
            mCreated = true;
            mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        }
        mFragments.execPendingActions();
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatchState(Fragment.RESUMED);
        mFragments.execPendingActions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchState(Fragment.INITIALIZING);
    }

    @Override
    public void onBackPressed() {
        if (!mFragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean show = super.onCreatePanelMenu(featureId, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            show |= mFragments.dispatchCreateOptionsMenu(menu, getMenuInflater());
        }
        return show;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) return true;
        return featureId == Window.FEATURE_OPTIONS_PANEL && mFragments.dispatchOptionsItemSelected(item);
    }

    // Requests from a fragment carry (index + 1) in the upper 16 bits of the request code.

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment f = takeRequestFragment(requestCode);
        if (f != null) {
            f.onActivityResult(requestCode & 0xffff, resultCode, data);
        } else if ((requestCode >> 16) == 0) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment f = takeRequestFragment(requestCode);
        if (f != null) {
            f.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
        }
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        startActivityForResult(intent, fragmentRequestCode(fragment, requestCode));
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        if (requestCode == -1) {
            requestPermissions(permissions, requestCode);
            return;
        }
        requestPermissions(permissions, fragmentRequestCode(fragment, requestCode));
    }

    private int fragmentRequestCode(Fragment fragment, int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        if (mPendingFragmentRequests.size() >= MAX_PENDING_REQUESTS) {
            throw new IllegalStateException("Too many pending Fragment activity results.");
        }
        while (mPendingFragmentRequests.containsKey(mNextCandidateRequestIndex)) {
            mNextCandidateRequestIndex = (mNextCandidateRequestIndex + 1) % MAX_PENDING_REQUESTS;
        }
        int index = mNextCandidateRequestIndex;
        mPendingFragmentRequests.put(index, fragment);
        mNextCandidateRequestIndex = (mNextCandidateRequestIndex + 1) % MAX_PENDING_REQUESTS;
        return ((index + 1) << 16) + (requestCode & 0xffff);
    }

    private Fragment takeRequestFragment(int requestCode) {
        int index = (requestCode >> 16) & 0xffff;
        if (index == 0) return null;
        Fragment f = mPendingFragmentRequests.remove(index - 1);
        if (f == null) Log.w(TAG, "Activity result delivered for unknown Fragment.");
        return f;
    }
}
