/*
 * Acts on the item picked in a room's rename-or-delete list. Index 0 renames through the fragment,
 * index 1 opens the delete dialog through the adapter, and any other index does nothing. These
 * indices must match the order of the dialog's items.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.DialogInterface

import com.garlenex.fourSecure.models.Room

class RoomRenameOrDeleteChoiceListener(private val adapter: RoomFragment.ListAdapter, private val room: Room) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        when (which) {
            0 -> adapter.fragment.showRenameRoomNameDialog(room)
            1 -> adapter.showDeleteRoomDialog(room)
        }
    }
}
