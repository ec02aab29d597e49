/*
 * Handles the OK button of a room rename dialog by checking the typed name and then either warning
 * about a clash or sending the rename request. The request goes out as ROOM_ROOM_DATA_PUT with the
 * room id and new name. RoomRenameResponseListener and RoomRenameErrorListener handle the reply,
 * and each receives this listener as outer. Any warning dialog is added to the fragment's mDialogs
 * list.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.EditText

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Room
import com.garlenex.fourSecure.models.RoomsCenter

import org.json.JSONException
import org.json.JSONObject

class RoomRenameOkListener(private val roomFragment: RoomFragment, private val roomNameEditText: EditText, private val room: Room) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, id: Int) {
        // An empty name makes the click do nothing, with no lookup and no request.
        if (roomNameEditText.text.toString().length != 0) {
            val rm = RoomsCenter.getInstace().getRoomsByName(roomNameEditText.text.toString())
            // A match with the same mId is this room itself, so renaming a room to its current
            // name still sends the request.
            if (rm != null && rm.mId != room.mId) {
                val builder = AlertDialog.Builder(roomFragment.context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_name_exists_try_another)
                val dialog = builder.create()
                roomFragment.mDialogs.add(dialog)
                dialog.show()
                // The cancel settings are applied after show, so back or a tap outside closes the
                // warning.
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
            } else {
                val params = JSONObject()
                try {
                    params.put("room_id", room.mId)
                    params.put("room_name", roomNameEditText.text.toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                roomFragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_PUT, GlobalInfo.sToken,
                        params,
                        RoomRenameResponseListener(this, true, roomFragment, true),
                        RoomRenameErrorListener(this, true, roomFragment, true, HomePortalCommands.ROOM_ROOM_DATA_PUT), true, null)
            }
        }
    }
}
