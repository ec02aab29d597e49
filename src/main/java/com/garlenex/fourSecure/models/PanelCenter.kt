/*
 * Holds the app's single Panel. parseResponse for the PANEL_AREA command sets its area count to
 * the length of the reply's data array.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.command.HomePortalCommands
import org.json.JSONObject

/** Holds the current panel; its areas are read from PANEL_AREA. */
class PanelCenter private constructor() : DataCenter() {

    val panel = Panel()

    companion object {
        // by lazy is synchronized by default, so only one PanelCenter is built, even on a first
        // use from two threads.
        val instace: PanelCenter by lazy { PanelCenter() }
    }

    override fun getCommand(): String = HomePortalCommands.PANEL_AREA

    override fun parseResponse(responseJsonObject: JSONObject) {
        val areas = responseJsonObject.getJSONArray("data")
        // An empty array leaves the count as it was (1 by default), so this method never sets it
        // to 0.
        if (areas.length() > 0) {
            panel.mNumberOfAreas = areas.length()
        }
    }
}
