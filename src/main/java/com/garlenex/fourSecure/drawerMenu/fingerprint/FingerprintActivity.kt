package com.garlenex.fourSecure.drawerMenu.fingerprint

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.CheckBox

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.Constants
import com.google.gson.Gson

// Binds (or unbinds) the fingerprint login to the logged-in user: writes what LoginFragment reads.
class FingerprintActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fingerprint)
        setTitle(R.string.v2_setting_fingerprint)

        // The file name comes from GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID. Reader and writer must
        // use this same file.
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        val checkBox = findViewById<CheckBox>(R.id.fingerprint_checkbox)
        // Checked only when fingerprint login is on and bound to the current user. A binding left
        // by another user shows unchecked.
        checkBox.isChecked = pref.getInt(Constants.getSharedPreKeyLoginType(), 0) == Constants.LOGIN_FROM_FINGERPRINT
                && pref.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "") == GlobalInfo.sUserID
        // The listener is attached after the initial isChecked, so restoring the state writes
        // nothing.
        checkBox.setOnCheckedChangeListener { _, isChecked -> bindFingerprint(pref, isChecked) }
    }

    private fun bindFingerprint(pref: SharedPreferences, bind: Boolean) {
        // When unbinding, the map stays empty and the stored login info becomes "{}".
        val loginInfo = HashMap<String, String>()
        if (bind) {
            loginInfo[GlobalInfo.sUserID] = GlobalInfo.sLoginPassword
        }
        // All four keys go through one editor and one apply(), so they are written together, in
        // the background.
        pref.edit()
                .putInt(Constants.getSharedPreKeyLoginType(), if (bind) Constants.LOGIN_FROM_FINGERPRINT else Constants.LOGIN_FROM_EDITTEXT)
                .putString(Constants.getSharedPreKeyFingerprintBindingUserID(), if (bind) GlobalInfo.sUserID else "")
                .putString(Constants.getSharePreKeyFingerprintBindingUserLoginInfo(), Gson().toJson(loginInfo))
                .putBoolean(Constants.getShareIsBioLoginActived(), bind)
                .apply()
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, FingerprintActivity::class.java)
        }
    }
}
