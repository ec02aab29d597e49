package com.garlenex.fourSecure.camTab.p2pSession

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.helpers.LogUtils

import tw.com.climax.icemedia2.ice_session

/**
 * One P2P (ICE) session to a camera: owns the ICE video session and the H.264 decoder that
 * PlayVideoRunnable feeds from it, rendering to `surface` (none: decode only). The decoder is
 * created on the session's own thread, so its callbacks run there and not on the UI thread.
 */
class P2PSession(private val mDevice: IPCamDevice, private val mSurface: Surface?) {

    @JvmField
    @Volatile
    var mRetryTimes: Int = MAX_RETRY_TIMES

    @JvmField
    @Volatile
    var mIsCodecStopped: Boolean = true

    @Volatile
    private var mIceSessionVideo: ice_session? = null
    private var mCodec: MediaCodec? = null
    private var mPlayVideoRunnable: PlayVideoRunnable? = null
    private var mCodecThread: HandlerThread? = null
    private var mIsAlive = false

    fun getCodec(): MediaCodec = mCodec!!

    fun getIce_session_video(): ice_session = mIceSessionVideo!!

    /** Set true by PlayVideoRunnable on each decoded frame. */
    @Synchronized
    fun setIsAlive(isAlive: Boolean) {
        mIsAlive = isAlive
    }

    @Synchronized
    fun isAlive(): Boolean = mIsAlive

    fun startSession() {
        // A running session is not started twice; stopSession clears mCodecThread, so the same
        // object can start again.
        if (mCodecThread != null) return
        LogUtils.d(TAG, "[P2P][ZONE " + mDevice.deviceData.zone + "] start session")
        // The retry budget resets to MAX_RETRY_TIMES, 3, on every start.
        mRetryTimes = MAX_RETRY_TIMES
        mIceSessionVideo = ice_session()
        val thread = HandlerThread("P2PSession")
        thread.start()
        mCodecThread = thread
        Handler(thread.looper).post { startDecoding() }
    }

    /** Restarts the decoder on the same ICE session (after a codec error, on the session's thread). */
    fun resumeSession() {
        LogUtils.d(TAG, "[P2P][ZONE " + mDevice.deviceData.zone + "] resume session, retries left " + mRetryTimes)
        stopDecoding()
        if (mIceSessionVideo != null) {
            startDecoding()
        }
    }

    fun stopSession() {
        val thread = mCodecThread ?: return
        mCodecThread = null
        LogUtils.d(TAG, "[P2P][ZONE " + mDevice.deviceData.zone + "] stop session")
        // Cleared first, so a resumeSession racing the stop sees null and does not restart the
        // decoder.
        mIceSessionVideo = null
        // Posted before quitSafely, which still runs messages already due, so the decoder stops on
        // its own thread.
        Handler(thread.looper).post { stopDecoding() }
        thread.quitSafely()
        setIsAlive(false)
    }

    private fun startDecoding() {
        val codec = MediaCodec.createDecoderByType(MIME_TYPE)
        mCodec = codec
        // PlayVideoRunnable sets the codec callback, which must precede configure()
        val runnable = PlayVideoRunnable(this, mDevice)
        codec.configure(MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT), mSurface, null, 0)
        mIsCodecStopped = false
        mPlayVideoRunnable = runnable
        Thread(runnable, "PlayVideoRunnable").start()
    }

    private fun stopDecoding() {
        // Returns at once if decoding never started or already stopped, so a second stop does
        // nothing.
        val runnable = mPlayVideoRunnable ?: return
        mPlayVideoRunnable = null
        try {
            runnable.Stop()
        } catch (e: IllegalStateException) {
            LogUtils.w(TAG, "[P2P][ZONE " + mDevice.deviceData.zone + "] decoder already released: " + e.message)
        }
        mCodec = null
    }

    companion object {
        private const val TAG = "climax.4secure"
        private const val MIME_TYPE = "video/avc"
        const val VIDEO_WIDTH = 640
        const val VIDEO_HEIGHT = 480
        private const val MAX_RETRY_TIMES = 3
    }
}
