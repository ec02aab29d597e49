/*
 * Handles the forgot-password reply. When the command check passes, it shows a dialog saying the
 * mail was sent. That dialog cannot be cancelled by Back or by an outside tap, so its OK button,
 * handled by MailSentBackToLoginListener, is the only way on.
 */
package com.garlenex.fourSecure.login

import android.support.v7.app.AlertDialog

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class ForgetPasswordResponseListener(val fragment: LoginForgetPasswordFragment, referencedFragment: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(referencedFragment, showProgressDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            // This throws if the fragment is no longer attached, because its context is then null.
            val builder = AlertDialog.Builder(fragment.context!!)
            builder.setMessage(R.string.v2_mg_forget_pw_mail_sent)
            builder.setPositiveButton(R.string.v2_ok, MailSentBackToLoginListener(this))
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // The dialog is kept in the fragment's mDialogs list.
            fragment.mDialogs.add(dialog)
            dialog.show()
        }
    }
}
