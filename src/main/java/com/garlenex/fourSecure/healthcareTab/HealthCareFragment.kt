/*
 * Keeps the healthcare list current. Each onResume asks MedicalsCenter to reload through this
 * fragment, and the listener redraws the list when the reload succeeds. The adapter reads
 * MedicalsCenter.medicals afresh for every count and bind, so that redraw shows the new data.
 */
package com.garlenex.fourSecure.healthcareTab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.MedicalsCenter

// The healthcare tab: one row per healthcare device of MedicalsCenter, drawn by HCDeviceListAdapterDelegate.
class HealthCareFragment : PollingCommandFragment() {

    /**
     * This is null until onCreateView runs, so an update that arrives earlier redraws nothing.
     */
    private var mAdapter: MedicalListAdapter? = null

    private val mMedicalsListener = object : DataCenter.OnDataCenterUpdatedListener {
        override fun onDataUpdatedSuccessful() {
            mAdapter?.notifyDataSetChanged()
        }

        // Only a successful update redraws the list; this callback and the failure callback leave
        // the list showing its last data.
        override fun onDataUpdatedSuccessfulForControl() {
        }

        override fun onDataUpdatedFailed() {
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_tab_list, container, false)
        val adapter = MedicalListAdapter()
        val recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        mAdapter = adapter
        return v
    }

    override fun onResume() {
        super.onResume()
        // The false argument means no progress dialog is shown for this refresh.
        MedicalsCenter.getInstace().requestDataUpdate(null, this, mMedicalsListener, false)
    }

    private inner class MedicalListAdapter : RecyclerView.Adapter<HCDeviceListRowViewHolder>() {
        private val mDelegate = HCDeviceListAdapterDelegate(this@HealthCareFragment, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HCDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: HCDeviceListRowViewHolder, position: Int) {
            // Position can index medicals directly because getItemCount returns the size of that
            // same list.
            mDelegate.onBindViewHolder(holder, MedicalsCenter.getInstace().medicals[position])
        }

        override fun getItemCount(): Int = MedicalsCenter.getInstace().medicals.size
    }

    companion object {
        fun newInstance(): HealthCareFragment {
            return HealthCareFragment()
        }
    }
}
