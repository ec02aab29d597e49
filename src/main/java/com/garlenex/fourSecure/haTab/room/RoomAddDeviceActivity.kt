/*
 * Shows a room that the caller passes as a serializable intent extra. Its name becomes both the
 * window title and the text of the layout's name view. onCreate casts the extra straight to Room,
 * so an intent not built by newIntent, or one without the extra, makes the activity fail at start.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.Room

/** Adding devices to a room, opened right after the room is created. */
class RoomAddDeviceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)
        // Throws if the extra is missing or is not a Room.
        val room = intent.getSerializableExtra(EXTRA_ROOM) as Room
        title = room.mName
        findViewById<TextView>(R.id.room_name_text_view).text = room.mName
    }

    companion object {
        /**
         * The key is private, so newIntent is the only way to supply the room.
         */
        private const val EXTRA_ROOM = "extra_room"

        fun newIntent(context: Context, room: Room): Intent {
            val intent = Intent(context, RoomAddDeviceActivity::class.java)
            intent.putExtra(EXTRA_ROOM, room)
            return intent
        }
    }
}
