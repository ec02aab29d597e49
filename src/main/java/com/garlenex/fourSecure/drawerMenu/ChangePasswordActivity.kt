package com.garlenex.fourSecure.drawerMenu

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
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

class ChangePasswordActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return ChangePasswordFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_pw)
    }

    class ChangePasswordFragment : CommandFragment() {
        private lateinit var mPasswordEditText: EditText

        override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val v = inflater!!.inflate(R.layout.fragment_change_password, container, false)
            mPasswordEditText = v.findViewById(R.id.password_editText)
            v.findViewById<Button>(R.id.btn_cancel).setOnClickListener { finishCurrentActivity() }
            v.findViewById<Button>(R.id.btn_save).setOnClickListener { doChangePassword() }
            return v
        }

        private fun doChangePassword() {
            val password = mPasswordEditText.text.toString()
            if (password.isEmpty()) {
                UIHelper.showToast(getString(R.string.v2_mg_required_pw))
                return
            }

            val params = JSONObject()
            params.put("passwd", password)
            params.put("passwd_confirm", password)

            sendRESTCommand(HomePortalCommands.USER_PASSWORD, GlobalInfo.sToken, params,
                    object : VolleyResponseListener(this, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                val prefs = referencedFragment.activity.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                                GlobalInfo.sLoginPassword = password
                                if (prefs.getBoolean(Constants.getSharedPrefKeyRememberUserCheckboxState(), false)) {
                                    prefs.edit().putString(Constants.getSharedPrefKeyPassword(), password).apply()
                                }
                                referencedFragment.finishCurrentActivity()
                            }
                        }
                    },
                    VolleyErrorListener(this, true, HomePortalCommands.USER_PASSWORD), true, null)
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, ChangePasswordActivity::class.java)
        }
    }
}
