// Stand-in for com.squareup.leakcanary.LeakCanary: the app never runs in an analyzer process and
// install() gives the disabled RefWatcher.
package com.squareup.leakcanary;

import android.app.Application;
import android.content.Context;

public final class LeakCanary {
    private LeakCanary() {
    }

    public static RefWatcher install(Application application) {
        return RefWatcher.DISABLED;
    }

    public static boolean isInAnalyzerProcess(Context context) {
        return false;
    }
}
