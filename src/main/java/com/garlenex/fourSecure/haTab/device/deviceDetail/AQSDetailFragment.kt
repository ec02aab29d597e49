/*
 * Shows the air-quality detail of one device: it looks the device up by ID in DevicesCenter, asks
 * for a data refresh, inflates the layout and draws the CO2 and AQS indicators. One listener
 * re-reads the device and redraws after each successful update. The same listener is registered
 * with the websocket receiver for "DEVICE_STATUS" while the fragment is resumed, and removed again
 * on pause.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

class AQSDetailFragment : PollingCommandFragment() {
    private var rootView: View? = null
    private var mAQSImageView: ImageView? = null

    private var mCO2ImageView: ImageView? = null
    private var mDevice: Device? = null
    private var mDeviceID: String? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The argument bundle takes priority. The field set by newInstance is used only when the
        // bundle has no "deviceID".
        mDeviceID = arguments?.getString("deviceID") ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // This listener object is also the one handed to the websocket receiver in onResume. Only
        // a successful update refreshes the screen; failures and control updates change nothing.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener{
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateViews()
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }
        DevicesCenter.getInstace().requestDataUpdate(null, this, this.mDevicesCenterListener!!, false)

        val view = inflater!!.inflate(R.layout.fragment_aqs_detail, container, false)
        val mCO2TextView = view.findViewById<TextView>(R.id.co2_text_view)

        mCO2ImageView = view.findViewById(R.id.co2_level_img)

        mCO2TextView.text = UIHelper.co2Text()

        rootView = view
        updateViews()
        return view
    }

    override fun onResume() {
        super.onResume()
        // The class name serves as the listener key, so onPause removes exactly this registration.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString(), mDevicesCenterListener)

    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }

    /**
     * Does nothing when the device was not found. CO2 level "1", "2" and "3" map to green, orange
     * and red; null or any other value leaves the image as it was.
     */
    private fun updateViews() {
        if (mDevice != null) {
            val co2Level = mDevice!!.getCO2Level()
            val aqsLevel = mDevice!!.getAQSLevel()
            if (co2Level != null) {
                when (co2Level) {
                    "1" -> mCO2ImageView!!.setImageResource(R.drawable.indicator_co_2_green_l)
                    "2" -> mCO2ImageView!!.setImageResource(R.drawable.indicator_co_2_orange_l)
                    "3" -> mCO2ImageView!!.setImageResource(R.drawable.indicator_co_2_red_l)
                }
            }
            // The AQS level display is handled by the flavor-specific hook
            FlavorFactory.getFlavorInstance().onPost_AQSDetailFragment_updateViews(rootView, aqsLevel, context)
        }
    }

    companion object {

        /**
         * Putting the ID in the arguments keeps it across the system recreating the fragment,
         * which the plain field does not survive.
         */
        fun newInstance(deviceID: String): AQSDetailFragment {
            val f = AQSDetailFragment()
            f.mDeviceID = deviceID
            f.arguments = Bundle().apply { putString("deviceID", deviceID) }
            return f
        }
    }
}
