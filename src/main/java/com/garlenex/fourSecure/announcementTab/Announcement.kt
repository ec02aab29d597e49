package com.garlenex.fourSecure.announcementTab

import java.io.Serializable

/** One notice of the NOTICE_SERVICE list; `hasRead` is kept locally by AnnouncementsManager. */
data class Announcement(val id: String,
                        val dataTime: String,
                        val title: String,
                        val content: String,
                        var hasRead: Boolean = false) : Serializable
