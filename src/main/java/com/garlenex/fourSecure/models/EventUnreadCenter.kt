/*
 * Holds the unread-event count in one lazily created shared instance: getCommand names
 * EVENT_UNREAD, and parseResponse stores the reply's data.count.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.command.HomePortalCommands
import org.json.JSONObject

/** The unread-event count shown on the Events badge, polled from EVENT_UNREAD. */
class EventUnreadCenter private constructor() : DataCenter() {

    /**
     * Null until the first reply is parsed; kept as text, not a number.
     */
    var mUnreadCount: String? = null

    companion object {
        private var sInstance: EventUnreadCenter? = null

        fun getInstace(): EventUnreadCenter {
            if (sInstance == null) {
                sInstance = EventUnreadCenter()
            }
            return sInstance!!
        }
    }

    override fun getCommand(): String = HomePortalCommands.EVENT_UNREAD

    override fun parseResponse(responseJsonObject: JSONObject) {
        // getString turns a numeric count into text; a missing data or count throws before the
        // field changes.
        mUnreadCount = responseJsonObject.getJSONObject("data").getString("count")
    }
}
