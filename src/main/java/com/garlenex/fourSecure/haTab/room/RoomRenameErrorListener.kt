/*
 * Supplies the error callback for the room rename request sent by RoomRenameOkListener, passing
 * the fragment, busy-toast flag and command name to VolleyErrorListener, with an empty own error
 * hook.
 */
package com.garlenex.fourSecure.haTab.room

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class RoomRenameErrorListener(private val outer: RoomRenameOkListener, showProgressDialog: Boolean, referencedFragment: CommandFragment, showToastWhenServerBusy: Boolean, commandName: String) : VolleyErrorListener(referencedFragment, showToastWhenServerBusy, commandName) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
