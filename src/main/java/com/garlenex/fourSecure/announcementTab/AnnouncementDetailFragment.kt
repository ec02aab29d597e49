/*
 * Shows one announcement taken from the hosting activity's intent. It inflates the detail layout
 * and fills the date-time, title and content views from the Announcement stored under
 * extra_announcement. The content view scrolls inside its own bounds. newInstance only calls the
 * no-argument constructor, so all data comes from the intent and none from fragment arguments.
 */
package com.garlenex.fourSecure.announcementTab

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class AnnouncementDetailFragment : CommandFragment() {

    companion object {

        fun newInstance() = AnnouncementDetailFragment()
    }

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Needs an attached activity whose intent carries an Announcement under this key; a
        // missing extra or a value of another type makes this line throw.
        val announcement = activity!!.intent.extras.getSerializable("extra_announcement") as Announcement

        // Passing false leaves attaching to the framework, and container only supplies the layout
        // parameters.
        val view = inflater!!.inflate(R.layout.fragment_announcement_detail, container, false)

        val dataTimeTextView = view.findViewById<TextView>(R.id.data_time_text_view)
        val titleTextView = view.findViewById<TextView>(R.id.title_text_view)
        val contentTextView = view.findViewById<TextView>(R.id.content_text_view)
        // Lets content longer than the view scroll within the text view.
        contentTextView.movementMethod = ScrollingMovementMethod()

        dataTimeTextView.text = announcement.dataTime
        titleTextView.text = announcement.title
        contentTextView.text = StringBuilder(announcement.content).toString()

        return view
    }
}
