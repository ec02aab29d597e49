/*
 * Positive-button handler of the room delete dialog. It posts ROOM_ROOM_DATA_DELETE with the
 * room's id through the adapter's fragment. When the server reports success, it asks RoomsCenter
 * for fresh data through the fragment's rooms listener, which redraws the list.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.DialogInterface

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Room
import com.garlenex.fourSecure.models.RoomsCenter

import org.json.JSONException
import org.json.JSONObject

class RoomDeleteOkListener(private val adapter: RoomFragment.ListAdapter, private val room: Room) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, id: Int) {
        // The fragment is read from the adapter when the button is clicked.
        val roomFragment = adapter.fragment
        val params = JSONObject()
        try {
            params.put("room_id", room.mId)
        } catch (e: JSONException) {
            // A failed put is only logged; the request below is still sent.
            Helper.logExecptionStackTrace(e)
        }

        roomFragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_DELETE, GlobalInfo.sToken, params,
                object : VolleyResponseListener(roomFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // The list is refreshed only when the response check passes; on a server
                        // error only the toast is shown.
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            // The fragment handed to VolleyResponseListener above comes back here,
                            // so this cast matches it.
                            val fragment = referencedFragment as RoomFragment
                            // Without a rooms listener the deletion still happened, but the list
                            // is not refreshed.
                            if (fragment.mRoomsCenterListener != null) {
                                RoomsCenter.getInstace().requestDataUpdate(null, fragment, fragment.mRoomsCenterListener!!, false)
                            }
                        }
                    }
                },
                VolleyErrorListener(roomFragment, true, HomePortalCommands.ROOM_ROOM_DATA_DELETE), true, null)
    }
}
