/*
 * Decodes and shows a camera's live video by feeding packets from the session's ICE video channel
 * into the session's MediaCodec in asynchronous mode. The constructor registers the codec
 * callbacks. run() only raises the thread priority and starts the codec, and from then on all
 * reading, queueing and rendering happens in those callbacks. Stop() sets a flag, then resets and
 * releases the codec and marks the session's codec as stopped. Each callback checks that flag
 * first. mStop and mVideoProcessSuccess are read and written through synchronized methods, because
 * callers and codec callbacks run on different threads.
 */
package com.garlenex.fourSecure.camTab.p2pSession;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.nio.ByteBuffer;

import tw.com.climax.icemedia2.network;

public class PlayVideoRunnable  implements Runnable {
    public final static int P2P_STATE_NONE = 0;
    public final static int P2P_STATE_CONFIG = 1;
    public final static int P2P_STATE_KEYFRAME = 2;

    private boolean mStop = false;
    private boolean mVideoProcessSuccess = false;
    /**
     * A single reusable read buffer of width × height × 2 bytes; for example, a 640×480 size would
     * give 614,400 bytes.
     */
    private byte[] mReadBuf = new byte[P2PSession.VIDEO_WIDTH*P2PSession.VIDEO_HEIGHT*2];
    /**
     * Single-element arrays act as out-parameters: Read fills in the timestamp, NAL type and
     * incomplete flag of the packet it returns.
     */
    private long[] mTimestamp = new long[1];
    private int[] mNalType = new int[1];
    private int[] mInComplete = new int[1];
    private P2PSession mSession = null;
    private IPCamDevice mDevice;
    private int p2pState = P2P_STATE_NONE;

    private MediaCodec mMediaCodec;

    public PlayVideoRunnable(P2PSession s, IPCamDevice device) {
        network.check_pj_thread("check_play_video_runnable");
        mSession = s;
        mDevice = device;
        mMediaCodec = mSession.getCodec();
        // Registered here, before run() starts the codec, so every input and output buffer arrives
        // through these methods.
        mMediaCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mc, int inputBufferId) {
                if (!isStop()) {
                    try {
                        ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
                        // Read returns the number of bytes copied into mReadBuf; zero or a
                        // negative value means no packet was delivered.
                        long length = mSession.getIce_session_video().Read(mReadBuf, mTimestamp, mNalType, mInComplete);

                        if(length > 0) {
                            inputBuffer.put(mReadBuf, 0, (int) length);
                            // Types 1 and 2 are queued as codec configuration data and type 3 as a
                            // key frame. Other types go in as ordinary frames, each with a
                            // presentation time of 0.
                            switch (mNalType[0]){
                                case 1:
                                case 2:
                                    mMediaCodec.queueInputBuffer(inputBufferId, 0, (int)length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                    break;
                                case 3:
                                    mMediaCodec.queueInputBuffer(inputBufferId, 0, (int)length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                    break;
                                default:
                                    mMediaCodec.queueInputBuffer(inputBufferId, 0, (int)length, 0, 0);
                                    break;
                            }
                        } else {
                            // An empty buffer is queued so the decoder gets the slot back and
                            // offers it again, rather than waiting for it.
                            mMediaCodec.queueInputBuffer(inputBufferId, 0, 0, 0, 0);
                        }
                    } catch (Exception e){
                        Helper.logExecptionStackTrace(e);
                        // hand the buffer back empty, or the decoder loses it for good
                        try {
                            mMediaCodec.queueInputBuffer(inputBufferId, 0, 0, 0, 0);
                        } catch (Exception e2) {
                            Helper.logExecptionStackTrace(e2);
                        }
                    }
                } else {
                    LogUtils.INSTANCE.v("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone()+"] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this +" onInputBufferAvailable stopped");
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mc, int outputBufferId, MediaCodec.BufferInfo info) {
                if (!isStop()) {
                    try {
                        // Each decoded frame marks the session alive.
                        mSession.setIsAlive(true);
                        // Passing true renders the frame to the codec's output surface before the
                        // buffer is released.
                        mMediaCodec.releaseOutputBuffer(outputBufferId, true);
                        // Logs the first frame only once; the flag is cleared on codec errors and
                        // in Stop(), so the next first frame is logged again.
                        if (!isVideoProcessSuccess()) {
                            setVideoProcessSuccess(true);
                            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] PlayVideoRunnable onOutputBufferAvailable on thread " + Thread.currentThread());
                            LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onOutputBufferAvailable: Video first frame");
                        }
                    } catch (Exception e){
                        Helper.logExecptionStackTrace(e);
                    }
                } else {
                    LogUtils.INSTANCE.v("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone()+"] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this +" onOutputBufferAvailable stopped");
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mc, MediaFormat format) {
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onOutputFormatChanged: " + format.toString());
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Helper.logExecptionStackTrace(e);
                LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone()+"] [MediaCodec] PlayVideoRunnable: " + PlayVideoRunnable.this +" onError: " + e.getDiagnosticInfo()
                        + " isRecoverable = " + e.isRecoverable()
                        + " isTransient = " + e.isTransient()
                        + ", error code = " + e.getDiagnosticInfo());
                if (!isStop()) {
                    LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone()+"]  [MediaCodec]media mMediaCodec on error");

                    // Each error while running uses up one retry from the session's shared count;
                    // at 0 the session is no longer resumed.
                    if (mSession.mRetryTimes > 0) {
                        mSession.mRetryTimes--;
                        mSession.resumeSession();
                    }
                }

                if (isVideoProcessSuccess()) {
                    setVideoProcessSuccess(false);
                }
            }
        });
    }

    public synchronized boolean isStop(){
        return mStop;
    }

    public synchronized boolean isVideoProcessSuccess() {
        return mVideoProcessSuccess;
    }

    public synchronized void setVideoProcessSuccess(boolean videoProcessSuccess) {
        mVideoProcessSuccess = videoProcessSuccess;
    }

    /**
     * Holds the same lock as isStop(), so a callback that checks the flag after this point sees it
     * set and skips the codec calls.
     */
    public synchronized void Stop() {
        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone()+"] try to mStop PlayVideoRunnable");
        mStop = true;
        mVideoProcessSuccess = false;
        p2pState = P2P_STATE_NONE;
        // reset() clears the codec's state before release() frees it; after this the codec object
        // cannot be used again.
        mMediaCodec.reset();
        mMediaCodec.release();
        // Tells the session that its codec has been released.
        mSession.mIsCodecStopped = true;
        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone()+"] PlayVideoRunnable: " + this +" mMediaCodec stopped on thread " + Thread.currentThread());
    }

    public void run() {
        // Raises this thread to display priority before starting the codec.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        try {

            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone()+"] PlayVideoRunnable:" + PlayVideoRunnable.this + " mMediaCodec decodes on thread " + Thread.currentThread());
            // Starting the codec is what begins the input callbacks. A failure here is only
            // logged, so no video plays and no retry follows.
            mMediaCodec.start();

        } catch (Exception e) {
            Helper.logExecptionStackTrace(e);
        }
    }
}
