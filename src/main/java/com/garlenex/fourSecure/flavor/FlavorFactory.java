/*
 * Keeps one FlavorBase for the whole process. It is built on the first call and the same object is
 * returned on every later call.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.BuildConfig;

/** Gives the flavor of this build, chosen by BuildConfig.FLAVOR. */
public class FlavorFactory {
    private static FlavorBase sFlavor;

    public static FlavorBase getFlavorInstance() {
        if (sFlavor == null) {
            // Only "gx_tw" maps to Flavor4SecureTWFlavor. Every other flavor string gets a plain
            // FlavorBase.
            switch (BuildConfig.FLAVOR) {
                case "gx_tw":
                    sFlavor = new Flavor4SecureTWFlavor();
                    break;
                default:
                    sFlavor = new FlavorBase();
                    break;
            }
        }
        return sFlavor;
    }
}
