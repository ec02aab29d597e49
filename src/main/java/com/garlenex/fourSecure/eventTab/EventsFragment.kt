/*
 * Loads the event list each time the fragment resumes and shows each event as a two-line row of
 * message and time. The EVENT_ALL response replaces the contents of mEvents, which the adapter
 * reads directly, and notifyDataSetChanged then redraws the list.
 */
package com.garlenex.fourSecure.eventTab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

// The Events tab: the panel's event history (EVENT_ALL), newest first.
class EventsFragment : CommandFragment() {

    /**
     * Owned by the fragment and shared with EventListAdapter, so every change must be followed by
     * a notify call on mAdapter.
     */
    private val mEvents = ArrayList<JSONObject>()
    private val mAdapter = EventListAdapter()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_tab_list, container, false)
        val recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = mAdapter
        return v
    }

    override fun onResume() {
        // Fetching here instead of in onCreateView reloads the list every time the fragment
        // resumes, such as after returning from another screen.
        super.onResume()
        val command = HomePortalCommands.EVENT_ALL
        sendRESTCommand(command, GlobalInfo.sToken, JSONObject(), object : VolleyResponseListener(this, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // Without a data array, the earlier list stays on screen unchanged.
                    val data = responseJsonObject.optJSONArray("data") ?: return
                    // Clearing first keeps repeated resumes from stacking duplicate events.
                    mEvents.clear()
                    for (i in 0 until data.length()) {
                        mEvents.add(data.getJSONObject(i))
                    }
                    // The sort compares the time strings as text, so it matches time order only
                    // for year-first, zero-padded stamps. For example, "9:00" would sort above
                    // "10:00", and a missing time, read as empty, sorts last.
                    mEvents.sortByDescending { it.optString("time") }
                    mAdapter.notifyDataSetChanged()
                }
            }
        }, VolleyErrorListener(this, false, command), false, null)
    }

    private inner class EventListAdapter : RecyclerView.Adapter<RowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            // simple_list_item_2 supplies the text1 and text2 views that RowViewHolder looks up.
            return RowViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val event = mEvents[position]
            holder.mMessageTextView.text = event.optString("message")
            holder.mTimeTextView.text = event.optString("time")
        }

        override fun getItemCount(): Int = mEvents.size
    }

    private class RowViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val mMessageTextView: TextView = root.findViewById(android.R.id.text1)
        val mTimeTextView: TextView = root.findViewById(android.R.id.text2)
    }

    companion object {
        fun newInstance(): EventsFragment {
            return EventsFragment()
        }
    }
}
