package com.garlenex.fourSecure.camTab

/** An IP camera of the panel: where it sits (area, zone) and its MAC, used to open its P2P session. */
class IPCamDevice(val deviceData: DeviceData) {

    /**
     * Any field may be null; callers pass nullable values through.
     */
    class DeviceData(val area: String?, val zone: String?, val mac: String?)
}
