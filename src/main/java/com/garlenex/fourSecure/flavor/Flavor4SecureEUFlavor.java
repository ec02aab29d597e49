/*
 * Supplies a FlavorBase subclass whose overrides switch on features for this build and tie several
 * of them to the connected panel. The fixed flags always return true. The fingerprint,
 * mode-change, code, bypass and area-type answers are recomputed on every call from
 * Panel.Companion.isZXPanel(), so callers see the current panel's state and no cached value.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class Flavor4SecureEUFlavor  extends FlavorBase {
    @Override
    public boolean isShowNewUser() {
        return true;
    }

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isShowWifiWizard() { return true; }

    @Override
    public boolean isShowFingerprint() { return !Panel.Companion.isZXPanel(); }

    @Override
    public boolean isShowQRcodeSetup() { return true; }

    /**
     * Keeps the base class's decision and adds the ZX check, so area type shows only when both
     * allow it.
     */
    @Override
    public boolean isShowAreaType() { return super.isShowAreaType() && !Panel.Companion.isZXPanel(); }

    @Override
    public boolean isSupportModeChange() { return !Panel.Companion.isZXPanel(); }

    @Override
    public boolean isShowDeviceSelectedMode() { return true; }

    @Override
    public boolean isSupportZXRegistration() { return true; }

    @Override
    public boolean isShowInstallerPasscode() { return true; }

    @Override
    public boolean isShowCode() { return !Panel.Companion.isZXPanel(); }

    @Override
    public boolean isShowDeviceBypass() { return !Panel.Companion.isZXPanel(); }

    @Override
    public boolean isSupportGeofencing() { return true; }

    @Override
    public boolean isEnableMotionDetected() { return true; }

    @Override
    public boolean isReplaceIPtoDomain() { return true; }

    @Override
    public boolean isEnableServicePlanLevel() { return true; }
}
