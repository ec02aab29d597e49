/*
 * Edits the SCAIP reporting settings. As soon as its view is built, ScaipFragment fetches the
 * current values with SCAIP_GET and fills four text fields from the data object of the response.
 * Save sends the same four keys back with SCAIP_POST and closes the screen only when the server
 * reports success; Cancel closes it without sending anything. The four EditText fields are the
 * only state: the fetch callback writes them and the save path reads them.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class ScaipActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return ScaipFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_setting_reporting)
    }

    /**
     * The lateinit fields are assigned in onCreateView before either request is sent, so both
     * callbacks and doPostScaip find them set.
     */
    class ScaipFragment : CommandFragment() {
        private lateinit var mScaipNoEditText: EditText
        private lateinit var mPhoneEditText: EditText
        private lateinit var mServerIpEditText: EditText
        private lateinit var mServerPortEditText: EditText

        override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val v = inflater!!.inflate(R.layout.fragment_scaip, container, false)
            mScaipNoEditText = v.findViewById(R.id.scaip_no_editText)
            mPhoneEditText = v.findViewById(R.id.phone_editText)
            mServerIpEditText = v.findViewById(R.id.server_ip_editText)
            mServerPortEditText = v.findViewById(R.id.server_port_editText)
            v.findViewById<Button>(R.id.btn_cancel).setOnClickListener { finishCurrentActivity() }
            v.findViewById<Button>(R.id.btn_save).setOnClickListener { doPostScaip() }

            sendRESTCommand(HomePortalCommands.SCAIP_GET, GlobalInfo.sToken, JSONObject(),
                    object : VolleyResponseListener(this, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            // Without a data object the fields keep the text they had from the
                            // layout. A key missing inside data fills its field with an empty
                            // string, because optString falls back to empty.
                            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                val data = responseJsonObject.optJSONObject("data") ?: return
                                val fragment = referencedFragment as ScaipFragment
                                fragment.mScaipNoEditText.setText(data.optString("scaip_no"))
                                fragment.mPhoneEditText.setText(data.optString("default_phone_number"))
                                fragment.mServerIpEditText.setText(data.optString("server_ip"))
                                fragment.mServerPortEditText.setText(data.optString("server_port"))
                            }
                        }
                    },
                    VolleyErrorListener(this, true, HomePortalCommands.SCAIP_GET), true, null)
            return v
        }

        private fun doPostScaip() {
            val params = JSONObject()
            // Each value goes exactly as typed, and the port is sent as a string too, so a port
            // field reading 8080 is sent as "8080". An empty field is sent as an empty string, and
            // nothing is checked before sending.
            params.put("scaip_no", mScaipNoEditText.text.toString())
            params.put("default_phone_number", mPhoneEditText.text.toString())
            params.put("server_ip", mServerIpEditText.text.toString())
            params.put("server_port", mServerPortEditText.text.toString())

            sendRESTCommand(HomePortalCommands.SCAIP_POST, GlobalInfo.sToken, params,
                    object : VolleyResponseListener(this, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            // Only a successful response closes the screen. On a server error the
                            // typed values stay in the fields so the user can try again.
                            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                referencedFragment.finishCurrentActivity()
                            }
                        }
                    },
                    VolleyErrorListener(this, true, HomePortalCommands.SCAIP_POST), true, null)
        }
    }
}
