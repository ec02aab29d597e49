/*
 * Positive-button handler for the Bypass password dialog. It reads the typed text from the
 * check_password field and opens ByPassActivity only when that text equals the stored password;
 * otherwise it shows a wrong-password toast.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.helpers.UIHelper

class BypassPasswordSubmitListener(private val owner: BypassDrawerClickListener, private val alertContentView: View, private val password: String?) : DialogInterface.OnClickListener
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
            val intent = ByPassActivity.newIntent(owner.fragment.context)
            owner.fragment.startNewActivity(false, intent)
        }
        else
        {
            val m = UIHelper.getResString(R.string.v2_mg_pw_wrong)
            UIHelper.showToast(m)
        }
    }
}
