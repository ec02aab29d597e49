/*
 * Positive-button handler for the Code password dialog. It reads the typed text from the
 * check_password field and opens CodeActivity only when that text equals the stored password;
 * otherwise it shows a wrong-password toast.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.code.CodeActivity
import com.garlenex.fourSecure.helpers.UIHelper

class CodePasswordSubmitListener(private val owner: CodeDrawerClickListener, private val alertContentView: View, private val password: String?) : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int)
    {
        // The field is looked up in the inflated dialog content on every click, and the !! on the
        // next line throws if the layout has no check_password view.
        owner.fragment.mCheckPassword = alertContentView.findViewById(R.id.check_password) as EditText?
        val checkpassword = owner.fragment.mCheckPassword!!.text.toString()
        // This is plain string equality, so a null stored password never matches.
        if (checkpassword == password)
        {
            val intent = CodeActivity.newIntent(owner.fragment.context)
            owner.fragment.startNewActivity(false, intent)
        }
        else
        {
            val m = UIHelper.getResString(R.string.v2_mg_pw_wrong)
            UIHelper.showToast(m)
        }
    }
}
