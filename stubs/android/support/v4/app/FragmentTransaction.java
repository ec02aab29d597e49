// Stand-in for the support library's android.support.v4.app.FragmentTransaction: a list of
// add/replace/remove/hide/show operations that commit() hands to its FragmentManager, which runs
// it on the main looper; with addToBackStack it is kept and popBackStack reverses it.
// Animations and transitions are accepted and not played.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    public static final int TRANSIT_FRAGMENT_FADE = 3 | 0x1000;

    private static final int OP_ADD = 1;
    private static final int OP_REPLACE = 2;
    private static final int OP_REMOVE = 3;
    private static final int OP_HIDE = 4;
    private static final int OP_SHOW = 5;

    private static final class Op {
        final int cmd;
        final Fragment fragment;
        final int containerId;
        final String tag;
        final ArrayList<Fragment> removed = new ArrayList<>();
        boolean alreadyAdded;

        Op(int cmd, Fragment fragment, int containerId, String tag) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.containerId = containerId;
            this.tag = tag;
        }
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mAddToBackStack;
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return doAddOp(OP_ADD, containerViewId, fragment, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return doAddOp(OP_ADD, containerViewId, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        return doAddOp(OP_REPLACE, containerViewId, fragment, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Op(OP_REMOVE, fragment, 0, null));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        mOps.add(new Op(OP_HIDE, fragment, 0, null));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        mOps.add(new Op(OP_SHOW, fragment, 0, null));
        return this;
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        return setCustomAnimations(enter, exit, 0, 0);
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        return this;
    }

    public FragmentTransaction setTransition(int transit) {
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        // The name is dropped in this stub, unlike the support library, which keeps it as the name
        // of the back stack entry.
        mAddToBackStack = true;
        return this;
    }

    public int commit() {
        return commitInternal(false);
    }

    private FragmentTransaction doAddOp(int cmd, int containerViewId, Fragment fragment, String tag) {
        fragment.mFragmentManager = mManager;
        // A new tag or container id simply overwrites the fragment's old one in this stub, unlike
        // the support library, which throws IllegalStateException when a fragment's existing tag
        // or container id would be changed.
        if (tag != null) fragment.mTag = tag;
        if (containerViewId != 0) fragment.mContainerId = containerViewId;
        mOps.add(new Op(cmd, fragment, containerViewId, tag));
        return this;
    }

    private int commitInternal(boolean allowStateLoss) {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        mManager.enqueue(new Runnable() {
            @Override
            public void run() {
                executeOps();
            }
        }, allowStateLoss);
        return mAddToBackStack ? mManager.mBackStack.size() : -1;
    }

    List<Fragment> fragments() {
        ArrayList<Fragment> list = new ArrayList<>();
        for (Op op : mOps) {
            list.add(op.fragment);
            list.addAll(op.removed);
        }
        return list;
    }

    void executeOps() {
        if (mAddToBackStack) {
            for (Op op : mOps) op.fragment.mBackStackNesting++;
        }
        for (Op op : mOps) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case OP_ADD:
                    mManager.addFragment(f, op.containerId, op.tag);
                    break;
                case OP_REPLACE:
                    for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                        if (old.mContainerId != op.containerId) continue;
                        if (old == f) {
                            op.alreadyAdded = true;
                        } else {
                            op.removed.add(old);
                            if (mAddToBackStack) old.mBackStackNesting++;
                            mManager.removeFragment(old);
                        }
                    }
                    if (!op.alreadyAdded) mManager.addFragment(f, op.containerId, op.tag);
                    break;
                case OP_REMOVE:
                    mManager.removeFragment(f);
                    break;
                case OP_HIDE:
                    mManager.hideFragment(f);
                    break;
                case OP_SHOW:
                    mManager.showFragment(f);
                    break;
            }
        }
        if (mAddToBackStack) mManager.mBackStack.add(this);
    }

    void popOps() {
        for (Op op : mOps) op.fragment.mBackStackNesting--;
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            Fragment f = op.fragment;
            switch (op.cmd) {
                case OP_ADD:
                    mManager.removeFragment(f);
                    break;
                case OP_REPLACE:
                    if (!op.alreadyAdded) mManager.removeFragment(f);
                    for (Fragment old : op.removed) {
                        old.mBackStackNesting--;
                        mManager.addFragment(old, old.mContainerId, old.mTag);
                    }
                    break;
                case OP_REMOVE:
                    mManager.addFragment(f, f.mContainerId, f.mTag);
                    break;
                case OP_HIDE:
                    mManager.showFragment(f);
                    break;
                case OP_SHOW:
                    mManager.hideFragment(f);
                    break;
            }
        }
    }
}
