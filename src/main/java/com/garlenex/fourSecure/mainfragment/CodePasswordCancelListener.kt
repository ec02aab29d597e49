/*
 * Negative-button handler for the Code password dialog; it does nothing, so the dialog just
 * closes.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface

object CodePasswordCancelListener : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int)
    {
        //Do Nothing
    }
}
