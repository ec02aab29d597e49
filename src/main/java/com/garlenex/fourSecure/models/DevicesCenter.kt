/*
 * Keeps one shared list of the panel's devices: getCommand names PANEL_DEVICE as the command, and
 * parseResponse rebuilds the list with one Device per element of the reply's data array. Readers
 * look a device up by sid or by area and zone, or filter with a predicate.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.command.HomePortalCommands
import org.json.JSONObject

/** Cache of the panel's devices, read from PANEL_DEVICE. */
class DevicesCenter private constructor() : DataCenter() {

    private val mDevices = ArrayList<Device>()

    companion object {
        private var sInstance: DevicesCenter? = null

        @JvmField
        val BRPDPredicate: (Device) -> Boolean = { it.type == "device_type.brpd" }

        @JvmStatic
        fun getInstace(): DevicesCenter {
            if (sInstance == null) {
                sInstance = DevicesCenter()
            }
            return sInstance!!
        }
    }

    override fun getCommand(): String = HomePortalCommands.PANEL_DEVICE

    override fun parseResponse(responseJsonObject: JSONObject) {
        val data = responseJsonObject.getJSONArray("data")
        // Cleared only after data is found, so a reply without data throws and keeps the old list.
        mDevices.clear()
        for (i in 0 until data.length()) {
            mDevices.add(Device(data.getJSONObject(i)))
        }
    }

    /**
     * Returns the cached list itself, not a copy; WebsocketReceiver replaces entries through it,
     * and every reader sees that.
     */
    fun getDevices(): ArrayList<Device> = mDevices

    /**
     * Copies the matches into a new list, so the caller can change it without touching the cache.
     */
    fun getDevices(predicate: (Device) -> Boolean): ArrayList<Device> = ArrayList(mDevices.filter(predicate))

    /**
     * First match in list order wins when sids repeat; null when none match.
     */
    fun getDeviceBySID(sid: String?): Device? = mDevices.firstOrNull { it.sid == sid }

    fun getDeviceByAreaZone(area: String, zone: String): Device? = mDevices.firstOrNull { it.area == area && it.zone == zone }
}
