/*
 * Static helpers for four jobs: logging an exception's stack trace under one tag, checking e-mail
 * syntax with Android's address pattern, telling which location fields are required, and reading
 * the build's version name.
 */
package com.garlenex.fourSecure.helpers;

import android.util.Log;
import android.util.Patterns;

import com.garlenex.fourSecure.BuildConfig;
import com.garlenex.fourSecure.R;

public class Helper {

    public static void logExecptionStackTrace(Exception e) {
        Log.e("climax.4secure", Log.getStackTraceString(e));
    }

    public static boolean isEmailValid(String email) {
        // A null address is invalid; any other address must match the pattern as a whole string.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // The panel location and time zone fields that may not be left blank
    public static boolean isRequiredChecking(int viewId) {
        return viewId == R.id.address_text_field
                || viewId == R.id.city_text_field
                || viewId == R.id.state_spinner
                || viewId == R.id.zip_code_text_field
                || viewId == R.id.time_zone_spinner;
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
