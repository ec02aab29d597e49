/*
 * Shows one row per measurement of the device that MedicalsCenter finds for the given area and
 * zone. Each row is named with HCDeviceDetailFragment.userName. The area and zone arrive only
 * through the arguments bundle that newInstance fills, and the adapter reads them once, when
 * onCreateView builds it. Each row hands the adapter and its own position to
 * HCUserSelectRowClickListener.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.MedicalsCenter

/** Lists the health users of a device's measurements; a tap returns RESULT_OK with the index in SELECT_USER_EXTRA. */
class HCUserSelectFragment : CommandFragment() {

    /**
     * This throws if the fragment was made without newInstance, because arguments is then null.
     */
    private val mArea by lazy { arguments!!.getString(ARG_AREA, "") }
    private val mZone by lazy { arguments!!.getString(ARG_ZONE, "") }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_hc_user_select, container, false)
        val recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity as Context)
        recyclerView.adapter = ListAdapter()
        return v
    }

    internal inner class ListAdapter : RecyclerView.Adapter<ListRowViewHolder>() {
        /**
         * Lets holders of the adapter, such as the row click listener, reach the hosting fragment.
         */
        val fragment: HCUserSelectFragment get() = this@HCUserSelectFragment

        /**
         * The device is looked up only once, so a later MedicalsCenter update is not seen until
         * the view, and with it the adapter, is rebuilt.
         */
        private val mMedical = MedicalsCenter.getInstace().getMedicalByAreaZone(mArea, mZone)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            return ListRowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.hc_user_select_row, parent, false))
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            holder.mNameTextView.text = HCDeviceDetailFragment.userName(holder.itemView.context, mMedical, position)
            holder.itemView.setOnClickListener(HCUserSelectRowClickListener(this, position))
        }

        /**
         * The list never has fewer than one row. With no device found, or with no measurements,
         * the count is 1, so one row still shows; three measurements give 3 rows.
         */
        override fun getItemCount(): Int = Math.max(mMedical?.getmMeasurements()?.size ?: 0, 1)
    }

    internal class ListRowViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val mNameTextView: TextView = root.findViewById(R.id.name_text_view)
    }

    companion object {
        private const val ARG_AREA = "area"
        private const val ARG_ZONE = "zone"

        fun newInstance(area: String, zone: String): HCUserSelectFragment {
            val fragment = HCUserSelectFragment()
            val args = Bundle()
            args.putString(ARG_AREA, area)
            args.putString(ARG_ZONE, zone)
            fragment.arguments = args
            return fragment
        }
    }
}
