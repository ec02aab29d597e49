/*
 * Shows a camera's live video through a P2P session and, for a doorbell call, lets the user answer
 * or hang up. The session lives from onResume to onPause; if the drawing surface appears later,
 * surfaceCreated replaces the running session with one bound to that surface. Answer and hang-up
 * send REST commands carrying the MAC, area and zone, and hang-up and back both stop the session
 * before closing the activity.
 */
package com.garlenex.fourSecure.camTab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.p2pSession.P2PSession
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

/** P2P live view of one camera (area, zone, MAC), or of a doorbell's incoming call that can be answered or hung up. */
class IPCamP2PDeviceDetailFragment : PollingCommandFragment() {

    /**
     * Area, zone and MAC identify the camera for both the session and the call commands; they are
     * read in onCreateView and onResume, so they must be set before the view is created.
     */
    @JvmField
    var mDeviceArea: String? = null
    @JvmField
    var mDeviceZone: String? = null
    @JvmField
    var mVDPMac: String? = null
    /**
     * When true, the answer and hang-up block is shown, and the hang-up button ends the call on
     * the server instead of just leaving.
     */
    @JvmField
    var mIsIncomingCall: Boolean = false
    @JvmField
    var mIsForceLogin: Boolean = false

    private var mSurfaceView: SurfaceView? = null
    private var mAnswerButton: View? = null
    private var mSession: P2PSession? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_ipcam_p2p_device_detail, container, false)
        mSurfaceView = v.findViewById(R.id.video_surface_view)
        mSurfaceView!!.holder.addCallback(object : SurfaceHolder.Callback {
            // the surface often comes after onResume: start the session again on it
            override fun surfaceCreated(holder: SurfaceHolder) {
                // A null session means onResume has not run yet or the page is stopping, so no
                // session is started here; otherwise the old session is stopped first so that only
                // one decodes at a time.
                if (mSession == null) return
                mSession?.stopSession()
                mSession = P2PSession(IPCamDevice(IPCamDevice.DeviceData(mDeviceArea, mDeviceZone, mVDPMac)), holder.surface)
                mSession!!.startSession()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
        v.findViewById<TextView>(R.id.name_text_view).text =
                getString(R.string.v2_area) + " " + (mDeviceArea ?: "") + " " + getString(R.string.v2_zone) + " " + (mDeviceZone ?: "")

        v.findViewById<View>(R.id.call_block).visibility = if (mIsIncomingCall) View.VISIBLE else View.GONE
        mAnswerButton = v.findViewById(R.id.answer_button)
        mAnswerButton!!.setOnClickListener { answerPressed() }
        v.findViewById<View>(R.id.hangup_button).setOnClickListener { if (mIsIncomingCall) hangupPressed() else backKeyPressed() }
        return v
    }

    override fun onResume() {
        super.onResume()
        val surface = mSurfaceView?.holder?.surface
        // A missing or invalid surface is passed as null, so the session decodes without rendering
        // until surfaceCreated replaces it.
        val session = P2PSession(IPCamDevice(IPCamDevice.DeviceData(mDeviceArea, mDeviceZone, mVDPMac)), if (surface != null && surface.isValid) surface else null)
        mSession = session
        session.startSession()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the field makes a later surfaceCreated do nothing until the next onResume.
        mSession?.stopSession()
        mSession = null
    }

    /**
     * Missing values are sent as empty strings, so all three keys are always present.
     */
    private fun callParams(): JSONObject {
        val params = JSONObject()
        params.put("mac", mVDPMac ?: "")
        params.put("area", mDeviceArea ?: "")
        params.put("zone", mDeviceZone ?: "")
        return params
    }

    private fun answerPressed() {
        sendRESTCommand(HomePortalCommands.IPCAM_ANSWER, GlobalInfo.sToken, callParams(),
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // Only a successful reply hides the answer button; a failure leaves it in
                        // place for another try.
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            (referencedFragment as IPCamP2PDeviceDetailFragment).mAnswerButton?.visibility = View.GONE
                        }
                    }
                },
                VolleyErrorListener(this, true, HomePortalCommands.IPCAM_ANSWER), true, null)
    }

    /** Ends the incoming call on the server, then closes the page. */
    fun hangupPressed() {
        // The video stops before the request is sent, and the page closes whether the server
        // accepts, rejects or fails the hang-up.
        mSession?.stopSession()
        mSession = null
        sendRESTCommand(HomePortalCommands.IPCAM_HANGUP, GlobalInfo.sToken, callParams(),
                object : VolleyResponseListener(this, false) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        referencedFragment.finishCurrentActivity()
                    }
                },
                object : VolleyErrorListener(this, false, HomePortalCommands.IPCAM_HANGUP) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        referencedFragment.finishCurrentActivity()
                    }
                }, false, null)
    }

    /** Leaves the live view. */
    fun backKeyPressed() {
        mSession?.stopSession()
        mSession = null
        finishCurrentActivity()
    }

    companion object {
        @JvmStatic
        fun newInstance(): IPCamP2PDeviceDetailFragment {
            return IPCamP2PDeviceDetailFragment()
        }
    }
}
