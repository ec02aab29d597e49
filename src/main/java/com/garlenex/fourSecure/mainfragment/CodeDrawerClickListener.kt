/*
 * Handles a tap on the Code drawer entry. When the stored remember-user flag is set, it asks for
 * the password in a dialog whose buttons go to CodePasswordSubmitListener and
 * CodePasswordCancelListener; otherwise it opens CodeActivity straight away. The stored password
 * read here is passed to the submit listener, which compares it with the typed text.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.code.CodeActivity
import com.garlenex.fourSecure.helpers.Constants

class CodeDrawerClickListener(val fragment: GXMainFragment) : View.OnClickListener
{
    override fun onClick(it: View)
    {
        //region Drawer 4: Code
        val sharedPref = fragment.activity.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        // Defaults to false, so when the flag was never saved the prompt is skipped and
        // CodeActivity opens directly.
        val isUserRemembered = sharedPref.getBoolean(Constants.getSharedPrefKeyRememberUserCheckboxState(), false)
        // A missing password reads as an empty string; it is passed on only in the remembered
        // branch.
        val password = sharedPref.getString(Constants.getSharedPrefKeyPassword(), "")

        if (isUserRemembered)
        {
            val li = fragment.getLayoutInflater(null)
            val alertContentView = li.inflate(R.layout.dialog_confirm_password, null)
            val builder = AlertDialog.Builder(fragment.context)
            builder.setTitle(R.string.v2_pw)
            builder.setMessage("")
            builder.setView(alertContentView)
            // The listener keeps this object, the inflated content view and the password so it can
            // read the typed text on submit.
            builder.setPositiveButton(R.string.v2_submit, CodePasswordSubmitListener(this, alertContentView, password))
            builder.setNegativeButton(R.string.v2_cancel, CodePasswordCancelListener)
            val dialog = builder.create()
            fragment.mDialogs.add(dialog)
            dialog.show()
        }
        else
        {
            val intent = CodeActivity.newIntent(fragment.context)
            fragment.startNewActivity(false, intent)
        }
        //endregion
    }
}
