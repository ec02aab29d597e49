/*
 * Lets the user change their mobile phone number. UserPhoneFragment fills its single field from
 * the profile cached in GlobalInfo.sUserInfo rather than requesting it. Save sends only the
 * mobile_phone key with USER_INFO_POST and closes the activity on a successful reply; Cancel
 * closes it without sending.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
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

class UserPhoneActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return UserPhoneFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_info_user)
    }

    class UserPhoneFragment : CommandFragment() {
        /**
         * Set in onCreateView before any button can be pressed, so doUpdatePhone finds it
         * assigned.
         */
        private lateinit var mPhoneEditText: EditText

        override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val v = inflater!!.inflate(R.layout.fragment_user_phone, container, false)
            mPhoneEditText = v.findViewById(R.id.phone_editText)
            mPhoneEditText.setText(GlobalInfo.sUserInfo.mMobilePhone)
            v.findViewById<Button>(R.id.btn_cancel).setOnClickListener { finishCurrentActivity() }
            v.findViewById<Button>(R.id.btn_save).setOnClickListener { doUpdatePhone() }
            return v
        }

        private fun doUpdatePhone() {
            val params = JSONObject()
            // The text goes exactly as typed. An empty field sends an empty string, and nothing is
            // checked here.
            params.put("mobile_phone", mPhoneEditText.text.toString())

            sendRESTCommand(HomePortalCommands.USER_INFO_POST, GlobalInfo.sToken, params,
                    object : VolleyResponseListener(this, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            // On a server error the screen stays open with the typed number. In
                            // either case this code leaves GlobalInfo.sUserInfo as it was.
                            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                referencedFragment.finishCurrentActivity()
                            }
                        }
                    },
                    VolleyErrorListener(this, true, HomePortalCommands.USER_INFO_POST), true, null)
        }
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, UserPhoneActivity::class.java)
        }
    }
}
