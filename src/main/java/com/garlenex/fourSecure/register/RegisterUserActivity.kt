/*
 * Hosts user registration in a single-fragment activity that starts with RegisterUserFragment1 and
 * keeps the RegisterType passed in by newIntent. The back key is intercepted: an open end drawer
 * is closed first; after that, depending on the flavor, the key is forwarded to the registration
 * fragments or the user is asked before leaving.
 */
package com.garlenex.fourSecure.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.KeyEvent

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory

import java.io.Serializable
import java.lang.ref.WeakReference

class RegisterUserActivity : SingleFragmentActivity() {

    /**
     * A weak reference, so holding the first fragment here does not keep it alive.
     */
    private lateinit var mFragmentWeakReference: WeakReference<CommandFragment>

    /**
     * It starts as VDP and is replaced in onCreate from the intent extra.
     */
    var mRegisterType = RegisterType.VDP
        private set

    enum class RegisterType : Serializable {
        VDP,
        PANEL
    }

    override fun createFragment(): Fragment {
        val fragment = RegisterUserFragment1.newInstance()
        mFragmentWeakReference = WeakReference(fragment)
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRegisterType = intent.getSerializableExtra(INTENT_EXTRA_REGISTER_TYPE) as RegisterType
        supportActionBar!!.setTitle(R.string.v2_new_user)
        mCheckIdle = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A repeatCount of 0 handles only the first press, not the auto-repeats from holding the
        // key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.repeatCount == 0) {
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END)
                return true
            }

            // In this flavor, an attached first fragment switches its guide image; otherwise a
            // visible second fragment, found by tag, receives the key.
            if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
                val fragment1 = supportFragmentManager.findFragmentById(R.id.fragment_container) as? RegisterUserFragment1
                val fragment2 = supportFragmentManager!!.findFragmentByTag(TAG_REGISTER_USER_FRAGMENT2)

                if (fragment1 != null && fragment1.isAdded) {
                    fragment1.switchGuideImg()
                } else if (fragment2 != null && fragment2.isVisible) {
                    (fragment2 as RegisterUserFragment2).registerKeyDown(keyCode)
                }

            } else {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle("")
                alertDialog.setMessage(R.string.v2_wifi_wizard_exit_alert)
                alertDialog.setPositiveButton(R.string.v2_yes) { dialog, which ->
                    finish()
                }

                val dialog = alertDialog.create()
                mDialogs.add(dialog)
                dialog.show()
            }

            // Returning true without calling super consumes the press, so only the branches above
            // react to it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        val INTENT_EXTRA_REGISTER_TYPE = "registerType"
        const val TAG_REGISTER_USER_FRAGMENT1 = "bp_register_user_1"
        const val TAG_REGISTER_USER_FRAGMENT2 = "bp_register_user_2"

        /**
         * registerType defaults to VDP, the same as mRegisterType's initial value.
         */
        fun newIntent(packageContext: Context, registerType: RegisterType = RegisterType.VDP): Intent {
            val intent = Intent(packageContext, RegisterUserActivity::class.java)
            intent.putExtra(INTENT_EXTRA_REGISTER_TYPE, registerType)
            return intent
        }
    }
}
