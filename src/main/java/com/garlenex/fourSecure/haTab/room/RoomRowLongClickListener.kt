/*
 * A long press on a room row opens the rename-or-delete dialog for that row's room. Returning true
 * consumes the press.
 */
package com.garlenex.fourSecure.haTab.room

import android.view.View

import com.garlenex.fourSecure.models.Room

class RoomRowLongClickListener(private val adapter: RoomFragment.ListAdapter, private val room: Room) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        adapter.showRenameOrDeleteDialog(room)
        return true
    }
}
