// Stand-in for the support library's android.support.v4.hardware.fingerprint.FingerprintManagerCompat:
// asks the framework FingerprintManager of the context.
package android.support.v4.hardware.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public final class FingerprintManagerCompat {
    private final Context mContext;

    private FingerprintManagerCompat(Context context) {
        mContext = context;
    }

    public static FingerprintManagerCompat from(Context context) {
        return new FingerprintManagerCompat(context);
    }

    public boolean isHardwareDetected() {
        FingerprintManager fp = fingerprintManager();
        return fp != null && fp.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        FingerprintManager fp = fingerprintManager();
        return fp != null && fp.hasEnrolledFingerprints();
    }

    private FingerprintManager fingerprintManager() {
        // Unlike the support library, there is no API-level check, and getSystemService(Class)
        // needs API 23.
        return mContext.getSystemService(FingerprintManager.class);
    }
}
