package com.garlenex.fourSecure.haTab.room

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.RoomsCenter

import org.json.JSONObject

class RoomRenameResponseListener(private val outer: RoomRenameOkListener, showProgressDialog: Boolean, referencedFragment: CommandFragment, showToastWhenServerBusy: Boolean) : VolleyResponseListener(referencedFragment, showToastWhenServerBusy) {

    /**
     * Handles a reply to the room rename request. When checkCommandResponseAndShowServerErrorToast
     * accepts the JSON, it asks RoomsCenter for a data update and reports to the fragment's
     * mRoomsCenterListener.
     */
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        if (result) {
            // The cast throws if the referenced fragment is not a RoomFragment.
            val roomFragment = referencedFragment as RoomFragment

            // Without a listener set, no data update is requested after a successful rename.
            if (roomFragment.mRoomsCenterListener != null) {
                RoomsCenter.getInstace().requestDataUpdate(null, referencedFragment, roomFragment.mRoomsCenterListener!!, false)
            }
        }
    }
}
