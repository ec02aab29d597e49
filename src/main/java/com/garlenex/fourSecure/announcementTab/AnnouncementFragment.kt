/*
 * Shows the current user's announcements in a list, with unread ones drawn in bold and marked by
 * an image. When the view is created, the adapter starts with the list cached by
 * AnnouncementsManager. It then asks the manager for a fresh list and swaps it in only when the
 * manager reports a change. Tapping a row marks that announcement read and opens its detail
 * activity. When the view is destroyed, every held announcement is marked read and saved back
 * through the manager.
 */
package com.garlenex.fourSecure.announcementTab

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import java.lang.ref.WeakReference
import java.util.ArrayList

class AnnouncementFragment : CommandFragment() {

    /**
     * Lazy, so the context is read on first use in onCreateView, when the fragment is attached;
     * the manager keeps only the application context.
     */
    private val mAnnouncementsManager by lazy { AnnouncementsManager.instance(WeakReference(context)) }
    private lateinit var mAdapter : AnnouncementsAdapter
    private lateinit var mRecyclerView : RecyclerView

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_announcements, container, false)

        val recyclerView = v.findViewById<RecyclerView>(R.id.announcement_list)
        mAdapter = AnnouncementsAdapter()
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        mRecyclerView = recyclerView

        // Paired with clearCommandSentDialog in the listener below. The manager's network-error
        // path also reaches the listener, so the dialog is cleared on failure too.
        showCommandSentDialog()
        mAnnouncementsManager.requestUpdate(object : AnnouncementsManager.OnUpdateListener {
            override fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>) {
                // False means the fetched list, after read flags were copied onto it, equals the
                // cached one, so the adapter keeps the list it restored at construction.
                if (shouldUpdate) {
                    mAdapter.setData(newData)
                }
                clearCommandSentDialog()
            }
        })
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving the screen counts as having seen everything: all items are marked read before
        // saving, so none show bold on the next visit.
        mAdapter.saveData()
    }

    private inner class AnnouncementsAdapter: RecyclerView.Adapter<AnnouncementsAdapter.ViewHolder>() {

        private val mInflater by lazy { LayoutInflater.from(context) }
        /**
         * Cached list for the current user, or null when none is stored; getItemCount then gives 0
         * and no rows bind.
         */
        private var mAnnouncements : ArrayList<Announcement>? = mAnnouncementsManager.restoreAnnouncements()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = mInflater.inflate(R.layout.announcement_list_row, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            mAnnouncements?.let {
                val announcement = it[position]
                updateUI(holder, announcement)

                // Captures this position's announcement and holder; rebinding a recycled holder
                // replaces the listener.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Only the in-memory object changes here; it is persisted when saveData
                        // runs in onDestroyView.
                        announcement.hasRead = true
                        updateUI(holder, announcement)
                        startNewActivity(false, AnnouncementDetailActivity.newIntent(context, announcement))
                    }
                })
            }
        }

        override fun getItemCount(): Int {
            return mAnnouncements?.size ?: 0
        }

        /**
         * Read rows use NORMAL style and hide the marker with INVISIBLE, which keeps its layout
         * space; unread rows use BOLD and a visible marker.
         */
        fun updateUI(holder: ViewHolder, announcement: Announcement) {

            var style: Int
            if (announcement.hasRead) {
                style = Typeface.NORMAL
                holder.mUnReadImageView.visibility = View.INVISIBLE
            } else {
                style = Typeface.BOLD
                holder.mUnReadImageView.visibility = View.VISIBLE
            }
            holder.mDataTimeTextView.setTypeface(null, style)
            holder.mDataTimeTextView.text = announcement.dataTime

            holder.mTitleTextView.setTypeface(null, style)
            holder.mTitleTextView.text = announcement.title
        }

        /**
         * Replaces the whole list, and notifyDataSetChanged rebinds every visible row.
         */
        fun setData(announcements: ArrayList<Announcement>) {
            mAnnouncements = announcements
            notifyDataSetChanged()
        }

        fun saveData() {
            mAnnouncements?.let {
                for (announcement in it) {
                    announcement.hasRead = true
                }
                mAnnouncementsManager.saveAnnouncements(it)
            }
        }

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            /**
             * The !! makes a row layout missing any of these ids fail when the holder is created.
             */
            val mUnReadImageView = itemView.findViewById<ImageView>(R.id.announcement_unread_image_view)!!
            val mDataTimeTextView = itemView.findViewById<TextView>(R.id.announcement_data_time_text_view)!!
            val mTitleTextView = itemView.findViewById<TextView>(R.id.announcement_title_text_view)!!
        }
    }

    companion object {

        fun newInstance(): AnnouncementFragment {
            return AnnouncementFragment()
        }
    }
}
