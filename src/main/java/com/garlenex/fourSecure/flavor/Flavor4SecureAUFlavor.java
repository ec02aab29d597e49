/*
 * Overrides three FlavorBase switches for this build: the new-user entry is shown, registration
 * before login uses the PANEL type, and QR-code setup is hidden.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.register.RegisterUserActivity;

public class Flavor4SecureAUFlavor extends FlavorBase {

    @Override
    public boolean isShowNewUser() { return true; }

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() { return RegisterUserActivity.RegisterType.PANEL; }

    @Override
    public boolean isShowQRcodeSetup() { return false; }
}
