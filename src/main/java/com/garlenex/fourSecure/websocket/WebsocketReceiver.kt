/*
 * Keeps one WebSocket subscription per topic and passes incoming JSON messages to listeners
 * registered by event type. setTopic closes the client when the topic changes and init opens one
 * for the current topic, so setTopic must be called first. Messages arrive on the socket's thread
 * and are posted to the main looper, where dispatch runs. A DEVICE_STATUS message also replaces
 * the matching device in DevicesCenter's live list before that type's listeners are told.
 */
package com.garlenex.fourSecure.websocket

import android.os.Handler
import android.os.Looper

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject

import java.net.URI

class WebsocketReceiver private constructor() {

    /**
     * Empty means no topic yet; init does nothing while it stays empty.
     */
    private var mTopic = ""
    private var mClient: WebSocketClient? = null
    /**
     * Posts dispatch to the main thread, so listeners and the device list are updated there.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())
    // event type -> (listener key -> listener)
    private val mListeners = HashMap<String, HashMap<String, DataCenter.OnDataCenterUpdatedListener>>()

    fun setTopic(topic: String) {
        if (topic != mTopic) {
            // Dropping the old client here lets init build a fresh one for the new topic; the same
            // topic keeps the current connection.
            mClient?.close()
            mClient = null
            mTopic = topic
        }
    }

    // Subscribes to the login's topic, unless already connected to it.
    fun init() {
        // isClosed == false holds only for a client that exists and is not closed; a null or
        // closed client goes on to reconnect.
        if (mTopic.isEmpty() || mClient?.isClosed == false) return
        // The topic is appended to the ws_url string with no separator, so any slash must already
        // end the resource; characters not valid in a URI make URI throw.
        val client = object : WebSocketClient(URI(UIHelper.getResString(R.string.ws_url) + mTopic)) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                LogUtils.i(TAG, "[WebsocketReceiver] subscribed to " + mTopic)
            }

            override fun onMessage(message: String?) {
                // Posted because java_websocket runs onMessage on its own thread; a null message
                // is dropped.
                if (message != null) mMainHandler.post { dispatch(message) }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                LogUtils.i(TAG, "[WebsocketReceiver] closed: " + reason)
            }

            override fun onError(ex: Exception?) {
                LogUtils.e(TAG, "[WebsocketReceiver] " + ex?.message)
            }
        }
        // Stored before connect, so a second init while connecting finds a client that is not
        // closed and returns.
        mClient = client
        // connect returns at once and opens the socket on a background thread; onOpen logs when
        // the socket opens.
        client.connect()
    }

    fun setOnDataChangeListener(event: String, key: String, listener: DataCenter.OnDataCenterUpdatedListener?) {
        // A null listener works as removal, so callers can unregister through the same call.
        if (listener == null) {
            removeOnDataChangeListener(event, key)
        } else {
            // A second listener with the same event and key replaces the first.
            mListeners.getOrPut(event) { HashMap() }[key] = listener
        }
    }

    fun removeOnDataChangeListener(event: String, key: String) {
        mListeners[event]?.remove(key)
    }

    private fun dispatch(message: String) {
        val json: JSONObject
        try {
            // Text that is not a JSON object is logged and dropped before any listener runs.
            json = JSONObject(message)
        } catch (e: JSONException) {
            LogUtils.w(TAG, "[WebsocketReceiver] not JSON: " + message)
            return
        }
        val type = json.optString("type")
        if (type == EVENT_DEVICE_STATUS) {
            // The device is read from data, or from the whole message when data is absent or is
            // not an object.
            val device = Device(json.optJSONObject("data") ?: json)
            val devices = DevicesCenter.getInstace().getDevices()
            val index = devices.indexOfFirst { it.sid == device.sid }
            // Replaced in place, matched by sid, in the list DevicesCenter hands out; a device not
            // already in the list is not added.
            if (index >= 0) devices[index] = device
        }
        // toList copies the listeners first, so one that removes itself or another during the
        // callback does not disturb the loop; DEVICE_STATUS listeners run even when no device
        // matched.
        mListeners[type]?.values?.toList()?.forEach { it.onDataUpdatedSuccessful() }
    }

    companion object {
        private const val TAG = "climax.4secure"
        private const val EVENT_DEVICE_STATUS = "DEVICE_STATUS"
        /**
         * Created eagerly with the companion, so every caller shares one receiver.
         */
        private val sInstance = WebsocketReceiver()

        @JvmStatic
        fun getInstance(): WebsocketReceiver = sInstance
    }
}
