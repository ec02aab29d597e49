package com.garlenex.fourSecure.drawerMenu.brpd

object SampleGattAttributes {
    const val CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"

    /**
     * Keys are lowercase, full 128-bit UUID strings; a lookup must match one exactly.
     */
    private val attributes = hashMapOf(
            "00001800-0000-1000-8000-00805f9b34fb" to "Generic Access",
            "00001801-0000-1000-8000-00805f9b34fb" to "Generic Attribute",
            "0000180a-0000-1000-8000-00805f9b34fb" to "Device Information Service",
            "0000180f-0000-1000-8000-00805f9b34fb" to "Battery Service",
            "00002a00-0000-1000-8000-00805f9b34fb" to "Device Name",
            "00002a19-0000-1000-8000-00805f9b34fb" to "Battery Level",
            "00002a29-0000-1000-8000-00805f9b34fb" to "Manufacturer Name String"
    )

    /**
     * Returns the readable name for a known UUID. Null, an unlisted UUID or an upper-case spelling
     * of a listed one returns defaultName.
     */
    fun lookup(uuid: String?, defaultName: String): String {
        return attributes[uuid] ?: defaultName
    }
}
