// Stand-in for the support library's android.support.v4.app.FragmentManager: keeps the added
// fragments, runs committed transactions on the main looper, keeps the back stack and moves each
// fragment through its lifecycle as the host activity (or parent fragment) moves through its own.
package android.support.v4.app;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final FragmentActivity mHost;
    final Fragment mParent;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<Runnable> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecCommit = new Runnable() {
        @Override
        public void run() {
            execPendingActions();
        }
    };
    int mCurState = Fragment.INITIALIZING;
    boolean mDestroyed;
    private boolean mExecuting;
    boolean mNeedMenuInvalidate;

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public boolean executePendingTransactions() {
        if (Looper.myLooper() != mHandler.getLooper()) {
            throw new IllegalStateException("Must be called from main thread of fragment host");
        }
        return execPendingActions();
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(mAdded);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (f.mContainerId == id) return f;
        }
        for (Fragment f : backStackFragments()) {
            if (f.mContainerId == id) return f;
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (tag.equals(f.mTag)) return f;
        }
        for (Fragment f : backStackFragments()) {
            if (tag.equals(f.mTag)) return f;
        }
        return null;
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    public void popBackStack() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                popBackStackState();
            }
        }, false);
    }

    public boolean popBackStackImmediate() {
        executePendingTransactions();
        return popBackStackState();
    }

    // Fragments removed by a transaction on the back stack: still known to this manager.
    private List<Fragment> backStackFragments() {
        ArrayList<Fragment> list = new ArrayList<>();
        for (int i = mBackStack.size() - 1; i >= 0; i--) {
            for (Fragment f : mBackStack.get(i).fragments()) {
                if (!f.mAdded && f.mBackStackNesting > 0 && f.mFragmentManager == this && !list.contains(f)) list.add(f);
            }
        }
        return list;
    }

    void enqueue(Runnable action, boolean allowStateLoss) {
        // Only destruction is checked here; a commit made after the activity's state was saved is
        // queued normally in this stub, unlike the support library, which throws
        // IllegalStateException in that case unless state loss is allowed.
        if (mDestroyed) {
            if (allowStateLoss) return;
            throw new IllegalStateException("Activity has been destroyed");
        }
        synchronized (mPending) {
            mPending.add(action);
            if (mPending.size() == 1) {
                mHandler.removeCallbacks(mExecCommit);
                mHandler.post(mExecCommit);
            }
        }
    }

    boolean execPendingActions() {
        // A re-entrant call quietly returns false in this stub, unlike the support library, where
        // executing pending transactions while the manager is already executing them throws
        // IllegalStateException.
        if (mExecuting) return false;
        boolean didSomething = false;
        mExecuting = true;
        try {
            while (true) {
                ArrayList<Runnable> actions;
                synchronized (mPending) {
                    if (mPending.isEmpty() || mDestroyed) {
                        mPending.clear();
                        break;
                    }
                    actions = new ArrayList<>(mPending);
                    mPending.clear();
                    mHandler.removeCallbacks(mExecCommit);
                }
                for (Runnable action : actions) {
                    action.run();
                }
                didSomething = true;
            }
        } finally {
            mExecuting = false;
        }
        if (mNeedMenuInvalidate) {
            mNeedMenuInvalidate = false;
            mHost.invalidateOptionsMenu();
        }
        return didSomething;
    }

    boolean popBackStackState() {
        if (mBackStack.isEmpty()) return false;
        FragmentTransaction record = mBackStack.remove(mBackStack.size() - 1);
        record.popOps();
        return true;
    }

    void addFragment(Fragment f, int containerId, String tag) {
        if (mAdded.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        f.mFragmentManager = this;
        if (containerId != 0) f.mContainerId = containerId;
        if (tag != null) f.mTag = tag;
        mAdded.add(f);
        f.mAdded = true;
        if (f.mHasMenu) mNeedMenuInvalidate = true;
        moveToState(f, mCurState);
    }

    void removeFragment(Fragment f) {
        if (!mAdded.remove(f)) return;
        boolean inactive = f.mBackStackNesting <= 0;
        f.mAdded = false;
        if (f.mHasMenu) mNeedMenuInvalidate = true;
        moveToState(f, inactive ? Fragment.INITIALIZING : Fragment.CREATED);
        if (inactive) makeInactive(f);
    }

    void hideFragment(Fragment f) {
        if (f.mHidden) return;
        f.mHidden = true;
        if (f.mView != null) f.mView.setVisibility(View.GONE);
        if (f.mAdded && f.mHasMenu) mNeedMenuInvalidate = true;
        f.onHiddenChanged(true);
    }

    void showFragment(Fragment f) {
        if (!f.mHidden) return;
        f.mHidden = false;
        if (f.mView != null) f.mView.setVisibility(View.VISIBLE);
        if (f.mAdded && f.mHasMenu) mNeedMenuInvalidate = true;
        f.onHiddenChanged(false);
    }

    private void makeInactive(Fragment f) {
        f.mFragmentManager = null;
        f.mContainerId = 0;
        f.mTag = null;
        f.mHidden = false;
        f.mBackStackNesting = 0;
    }

    // The host (activity or parent fragment) reached `state`: move every fragment along.
    void dispatchState(int state) {
        mCurState = state;
        for (Fragment f : new ArrayList<>(mAdded)) {
            moveToState(f, state);
        }
        if (state == Fragment.INITIALIZING) {
            for (Fragment f : backStackFragments()) {
                moveToState(f, Fragment.INITIALIZING);
            }
            mDestroyed = true;
            synchronized (mPending) {
                mPending.clear();
                mHandler.removeCallbacks(mExecCommit);
            }
        }
    }

    void moveToState(Fragment f, int newState) {
        if (!f.mAdded && newState > Fragment.CREATED) newState = Fragment.CREATED;
        if (f.mState < newState) {
            if (f.mState == Fragment.INITIALIZING) {
                f.performAttach(mHost, this);
                f.performCreate();
            }
            if (f.mState == Fragment.CREATED && newState > Fragment.CREATED) {
                f.performCreateView(findContainer(f));
                f.performActivityCreated();
            }
            if (f.mState == Fragment.ACTIVITY_CREATED && newState > Fragment.ACTIVITY_CREATED) {
                f.performStart();
            }
            if (f.mState == Fragment.STARTED && newState > Fragment.STARTED) {
                f.performResume();
            }
        } else if (f.mState > newState) {
            if (f.mState == Fragment.RESUMED) {
                f.performPause();
            }
            if (f.mState == Fragment.STARTED && newState < Fragment.STARTED) {
                f.performStop();
            }
            if (f.mState == Fragment.ACTIVITY_CREATED && newState < Fragment.ACTIVITY_CREATED) {
                f.performDestroyView();
            }
            if (f.mState == Fragment.CREATED && newState < Fragment.CREATED) {
                f.performDestroy();
                f.performDetach();
            }
        }
    }

    private ViewGroup findContainer(Fragment f) {
        int id = f.mContainerId;
        if (id == 0) return null;
        View v;
        if (mParent != null) {
            if (mParent.mView == null) {
                throw new IllegalStateException("Fragment " + mParent + " does not have a view");
            }
            v = mParent.mView.findViewById(id);
        } else {
            v = mHost.findViewById(id);
        }
        if (!(v instanceof ViewGroup)) {
            String name;
            try {
                name = mHost.getResources().getResourceName(id);
            } catch (Resources.NotFoundException e) {
                name = "unknown";
            }
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(id)
                    + " (" + name + ") for fragment " + f);
        }
        return (ViewGroup) v;
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded)) {
            show |= f.performCreateOptionsMenu(menu, inflater);
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.performOptionsItemSelected(item)) return true;
        }
        return false;
    }
}
