package com.garlenex.fourSecure.models

import java.io.Serializable

/** One room: server `room_id`, `room_name` and the URL of its image (null when it has none). */
class Room(var mId: String, var mName: String, var mImg_url: String?) : Serializable
