// Stand-in for Fabric's io.fabric.sdk.android.Fabric: there is no crash-report service to reach,
// so with() starts nothing and returns the one Fabric instance.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
