/*
 * Caches the room list in one lazily created shared instance. parseResponse builds one Room per
 * element of the ROOM_ROOM_DATA reply, turning each image path into a full URL, and then swaps the
 * new rooms into the same list object. Lookups by id or name return the first match, and
 * isListFull reports when eight or more rooms are held.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.command.HomePortalCommands
import org.json.JSONObject

/** The room list, read from ROOM_ROOM_DATA. */
class RoomsCenter private constructor() : DataCenter() {

    val rooms = ArrayList<Room>()

    companion object {
        private const val MAX_ROOM_COUNT = 8
        private var sInstance: RoomsCenter? = null

        fun getInstace(): RoomsCenter {
            if (sInstance == null) {
                sInstance = RoomsCenter()
            }
            return sInstance!!
        }
    }

    override fun getCommand(): String = HomePortalCommands.ROOM_ROOM_DATA

    override fun parseResponse(responseJsonObject: JSONObject) {
        val data = responseJsonObject.getJSONArray("data")
        // Built apart first, so a missing room_id or room_name makes getString throw before rooms
        // is touched, and the old list survives.
        val list = ArrayList<Room>()
        for (i in 0 until data.length()) {
            val json = data.getJSONObject(i)
            list.add(Room(json.getString("room_id"), json.getString("room_name"), imageUrl(json)))
        }
        // The adapters hold this very list: refill it.
        rooms.clear()
        rooms.addAll(list)
    }

    private fun imageUrl(json: JSONObject): String? {
        // isNull covers both a missing key and JSON null, so neither reaches getString.
        if (json.isNull("img_url")) return null
        val path = json.getString("img_url")
        // Example: "" gives null, a value starting with http (which includes https) is kept as is,
        // and "rooms/1.jpg" replaces {path} in the ROOM_IMAGE template.
        return when {
            path.isEmpty() -> null
            path.startsWith("http") -> path
            else -> HomePortalCommands.ROOM_IMAGE.replace("{path}", path)
        }
    }

    fun getRoomsByID(id: String): Room? = rooms.firstOrNull { it.mId == id }

    fun getRoomsByName(name: String): Room? = rooms.firstOrNull { it.mName == name }

    /**
     * Uses >=, so exactly eight rooms already counts as full.
     */
    fun isListFull(): Boolean = rooms.size >= MAX_ROOM_COUNT
}
