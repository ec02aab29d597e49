/*
 * Caches the healthcare devices in one lazily created shared instance. getCommand names
 * MEDICAL_GET_LAST_RECORD, and parseResponse rebuilds medicals with one Medical per element of the
 * reply's data array.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.command.HomePortalCommands
import org.json.JSONObject

/** The healthcare devices with their measurements, read from MEDICAL_GET_LAST_RECORD. */
class MedicalsCenter private constructor() : DataCenter() {

    val medicals = ArrayList<Medical>()

    companion object {
        private var sInstance: MedicalsCenter? = null

        fun getInstace(): MedicalsCenter {
            if (sInstance == null) {
                sInstance = MedicalsCenter()
            }
            return sInstance!!
        }
    }

    override fun getCommand(): String = HomePortalCommands.MEDICAL_GET_LAST_RECORD

    override fun parseResponse(responseJsonObject: JSONObject) {
        val data = responseJsonObject.getJSONArray("data")
        // Parsed into a separate list first, so a non-object element throws and leaves medicals
        // unchanged.
        val list = ArrayList<Medical>()
        for (i in 0 until data.length()) {
            list.add(Medical(data.getJSONObject(i)))
        }
        // Cleared and refilled in place, so anyone holding medicals keeps seeing the current list.
        medicals.clear()
        medicals.addAll(list)
    }

    /**
     * First match in list order wins; null when none match.
     */
    fun getMedicalByAreaZone(area: String, zone: String): Medical? = medicals.firstOrNull { it.area == area && it.zone == zone }
}
