// Stand-in for com.squareup.leakcanary.RefWatcher: no heap analysis runs, so watch() does nothing.
package com.squareup.leakcanary;

public final class RefWatcher {
    public static final RefWatcher DISABLED = new RefWatcher();

    private RefWatcher() {
    }

    public void watch(Object watchedReference) {
    }
}
