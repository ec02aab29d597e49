/*
 * Keeps the home-automation scenes as raw JSONObjects in one lazily created shared instance, one
 * per element of the HA_SCENES reply's data array; callers read each scene's fields themselves.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.command.HomePortalCommands
import org.json.JSONObject

/** The home-automation scenes, read from HA_SCENES. */
class ScenesCenter private constructor() : DataCenter() {

    val scenes = ArrayList<JSONObject>()

    companion object {
        private var sInstance: ScenesCenter? = null

        fun getInstace(): ScenesCenter {
            if (sInstance == null) {
                sInstance = ScenesCenter()
            }
            return sInstance!!
        }
    }

    override fun getCommand(): String = HomePortalCommands.HA_SCENES

    override fun parseResponse(responseJsonObject: JSONObject) {
        val data = responseJsonObject.getJSONArray("data")
        // Cleared only after data is found, so a reply without data keeps the old scenes; a
        // non-object element throws with only the scenes before it in the list.
        scenes.clear()
        for (i in 0 until data.length()) {
            scenes.add(data.getJSONObject(i))
        }
    }
}
