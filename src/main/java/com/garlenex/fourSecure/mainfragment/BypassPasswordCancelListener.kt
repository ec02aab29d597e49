/*
 * Negative-button handler for the password dialogs; it does nothing, so the dialog simply closes.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface

object BypassPasswordCancelListener : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int)
    {
        //Do Nothing
    }
}
