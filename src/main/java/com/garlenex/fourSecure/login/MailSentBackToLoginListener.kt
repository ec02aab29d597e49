/*
 * Handles OK on the mail-sent dialog. It starts LoginActivity from the forgot-password fragment
 * and finishes that fragment's activity, so Back does not return to the form.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.content.Intent

internal class MailSentBackToLoginListener(private val responseListener: ForgetPasswordResponseListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val activity = responseListener.fragment.activity
        val intent = Intent()
        intent.setClass(activity, LoginActivity::class.java)
        responseListener.fragment.startActivity(intent)
        activity.finish()
    }
}
