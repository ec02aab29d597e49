package com.garlenex.fourSecure.register

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

class RegisterUserFragment2DoRegisterPanelClosure(
    private val outer: RegisterUserFragment2,
    showProgressDialog: Boolean,
    referencedFragment: CommandFragment?,
    showServerErrorMessage: Boolean
) : VolleyResponseListener(
    referencedFragment,
    showServerErrorMessage
) {
    public override fun onResponseExecute(
        responseJsonObject: JSONObject,
        referencedFragment: CommandFragment
    ) {
        val success: Boolean = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        if (success) {
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")
            UIHelper.replaceFragmentWithAnimationNext(
                outer.activity as SingleFragmentActivity,
                RegisterUserFragmentFinished.newInstance()
            )
        }
    }
}
