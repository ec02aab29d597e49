/*
 * Tracks whether the panel is online in one lazily created shared instance. parseResponse reads
 * data.online from the PANEL_ONLINE reply. onUpdateFailed marks the panel offline when a failed
 * request carries a server response. isOnline reports true until one of them changes it.
 */
package com.garlenex.fourSecure.models;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.command.HomePortalCommands;

import org.json.JSONException;
import org.json.JSONObject;

/** Whether the panel is online, polled from PANEL_ONLINE. */
public class PanelOnlineCenter extends DataCenter {

    private static PanelOnlineCenter sInstance;

    private boolean mIsOnline = true;

    private PanelOnlineCenter() {
    }

    public static PanelOnlineCenter getInstace() {
        if (sInstance == null) {
            sInstance = new PanelOnlineCenter();
        }
        return sInstance;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    @Override
    protected String getCommand() {
        // HomePortalCommands is a Kotlin object, so Java reaches its property through INSTANCE and
        // the generated getter.
        return HomePortalCommands.INSTANCE.getPANEL_ONLINE();
    }

    @Override
    protected void parseResponse(JSONObject responseJsonObject) throws JSONException {
        String online = responseJsonObject.getJSONObject("data").getString("online");
        // "1" or "true" in any case means online; any other value, such as "0" or "yes", means
        // offline. A missing data or online throws before the field changes.
        mIsOnline = online.equals("1") || online.equalsIgnoreCase("true");
    }

    @Override
    protected void onUpdateFailed(VolleyError volleyError) {
        // The server answered that the panel cannot be reached.
        if (volleyError == null || volleyError.networkResponse != null) {
            // A failure without networkResponse keeps the last known state; a null error counts as
            // offline.
            mIsOnline = false;
        }
    }
}
