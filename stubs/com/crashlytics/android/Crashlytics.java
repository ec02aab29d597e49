// Stand-in for com.crashlytics.android.Crashlytics: there is no crash-report service to send to,
// so the kit does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }

    /**
     * Ignores name; library records it.
     */
    public static void setUserName(String name) {
    }
}
