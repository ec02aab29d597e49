package com.garlenex.fourSecure.camTab.p2pSession

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.helpers.LogUtils

import tw.com.climax.icemedia2.ice_session

/**
 * One P2P (ICE) session to a camera: owns the ICE video session and the H.264 decoder that
 * PlayVideoRunnable feeds from it, rendering to `surface` (none: decode only).
 */
class P2PSession(private val mDevice: IPCamDevice, private val mSurface: Surface?) {

    @JvmField
    var mRetryTimes: Int = MAX_RETRY_TIMES

    @JvmField
    var mIsCodecStopped: Boolean = true

    private var mIceSessionVideo: ice_session? = null
    private var mCodec: MediaCodec? = null
    private var mPlayVideoRunnable: PlayVideoRunnable? = null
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
        LogUtils.d(TAG, "[P2P][ZONE " + mDevice.deviceData.zone + "] start session")
        mRetryTimes = MAX_RETRY_TIMES
        mIceSessionVideo = ice_session()
        startDecoding()
    }

    /** Restarts the decoder on the same ICE session (after a codec error). */
    fun resumeSession() {
        LogUtils.d(TAG, "[P2P][ZONE " + mDevice.deviceData.zone + "] resume session, retries left " + mRetryTimes)
        stopDecoding()
        if (mIceSessionVideo != null) {
            startDecoding()
        }
    }

    fun stopSession() {
        LogUtils.d(TAG, "[P2P][ZONE " + mDevice.deviceData.zone + "] stop session")
        stopDecoding()
        mIceSessionVideo = null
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
        private const val VIDEO_WIDTH = 640
        private const val VIDEO_HEIGHT = 480
        private const val MAX_RETRY_TIMES = 3
    }
}
