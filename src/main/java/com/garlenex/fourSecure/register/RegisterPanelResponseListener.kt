/*
 * Handles the server's reply to a new-user registration request. When the reply passes the
 * command-response check, it logs success and moves the host activity on to the finished screen of
 * the wizard.
 */
package com.garlenex.fourSecure.register

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

class RegisterPanelResponseListener(
    private val fragment: RegisterUserFragment2,
    referencedFragment: CommandFragment?,
    showProgressDialog: Boolean
) : VolleyResponseListener(
    referencedFragment,
    showProgressDialog
) {
    public override fun onResponseExecute(
        responseJsonObject: JSONObject,
        referencedFragment: CommandFragment
    ) {
        val success: Boolean = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        // If the check returns false, nothing else happens here, so the user stays on the current
        // wizard step.
        if (success) {
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")
            UIHelper.replaceFragmentWithAnimationNext(
                fragment.activity as SingleFragmentActivity,
                RegisterUserFragmentFinished.newInstance()
            )
        }
    }
}
