package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.content.Intent

internal class LoginForgetPasswordFragmentDoSendEmailOnResponseExecuteClosure1x1(private val sendEmailListener: LoginForgetPasswordFragmentDoSendEmailClosure) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val mContext = sendEmailListener.fragment.activity
        val intent = Intent()
        intent.setClass(mContext, LoginActivity::class.java)
        sendEmailListener.fragment.startActivity(intent)
        mContext.finish()
    }
}
