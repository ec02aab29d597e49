/*
 * Lists devices from the DevicesCenter singleton in a RecyclerView: all of them, or only those
 * whose area string equals mArea. The area comes from the spinner, where entry 0 means all and
 * entry n means the n-th sorted area, or from setArea, which SecomZ1ModeChangeFragment reaches
 * through onAreaChanged. While the fragment is resumed, it requests fresh data from DevicesCenter
 * and listens to DEVICE_STATUS websocket pushes, and each successful update rebuilds both the
 * spinner and the list. An optional toolbar add item opens DeviceListActivity.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SecomZ1ModeChangeFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

// The All-devices tab: the devices of DevicesCenter, all areas or one (chosen with the filter, or set by setArea).
class AllDevicesFragment : CommandFragment(), SecomZ1ModeChangeFragment.OnAreaChangedListener {

    /**
     * Null means no area filter. Otherwise the value is compared as a string with device.area, so
     * setArea(2) matches only "2".
     */
    private var mArea: String? = null
    private var mShowFilter = true
    private var mShowAddButton = false
    /**
     * The sorted distinct areas behind spinner entries 1 to n; entry 0 is "All".
     */
    private var mFilterAreas: List<String> = emptyList()
    /**
     * Filtered snapshot that the adapter reads; updateList replaces it as a whole.
     */
    private val mShownDevices = ArrayList<Device>()
    private val mAdapter = DeviceListAdapter()
    private var mFilterSpinner: Spinner? = null

    /**
     * Only the success callback redraws; control updates and failures leave the list as it is.
     */
    private val mDevicesListener = object : DataCenter.OnDataCenterUpdatedListener {
        override fun onDataUpdatedSuccessful() {
            updateFilter()
            updateList()
        }

        override fun onDataUpdatedSuccessfulForControl() {
        }

        override fun onDataUpdatedFailed() {
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_all_devices, container, false)
        val recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = mAdapter

        val spinner = v.findViewById<Spinner>(R.id.area_filter_spinner)
        // Follows the flag at creation time, because a setShowFilter call made before onCreateView
        // finds no spinner to change.
        spinner.visibility = if (mShowFilter) View.VISIBLE else View.GONE
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // While the filter is hidden, selection events, including the one that follows
                // setting an adapter, cannot overwrite an area given through setArea.
                if (mShowFilter) {
                    // Example: with areas ["1", "3"], position 2 selects "3".
                    mArea = if (position == 0) null else mFilterAreas[position - 1]
                    updateList()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        mFilterSpinner = spinner
        // Reset along with the new spinner, so the next updateFilter compares against a fresh
        // list.
        mFilterAreas = emptyList()
        updateFilter()
        updateList()
        return v
    }

    override fun onResume() {
        super.onResume()
        // Asks for current device data on every resume; mDevicesListener handles the result.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesListener, false)
        // Registered under the class name as its key, and onPause removes the same key, so pushes
        // are handled only between onResume and onPause.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString(), mDevicesListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }

    fun setShowFilter(show: Boolean) {
        mShowFilter = show
        mFilterSpinner?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setArea(area: Int) {
        // Stored as a string to match device.area. The spinner selection is left unchanged.
        mArea = area.toString()
        updateList()
    }

    override fun onAreaChanged(area: Int) {
        setArea(area)
    }

    fun showAddButtonOnToolbar(show: Boolean) {
        mShowAddButton = show
        // The options menu callbacks follow the same flag.
        setHasOptionsMenu(show)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only toggles an item that is already in the menu; this fragment inflates no menu of its
        // own.
        menu.findItem(R.id.add_button)?.isVisible = mShowAddButton
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (mShowAddButton && item.itemId == R.id.add_button) {
            startNewActivity(false, DeviceListActivity.newIntent(context))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // The filter lists "All" and each area that has devices.
    private fun updateFilter() {
        val spinner = mFilterSpinner ?: return
        // Devices with a null area are grouped under "". The strings sort lexically, so "10" comes
        // before "2".
        val areas = DevicesCenter.getInstace().getDevices().map { it.area ?: "" }.distinct().sorted()
        // Skips the rebuild when the area set is unchanged and an adapter exists, which keeps the
        // user's current selection.
        if (areas == mFilterAreas && spinner.adapter != null) return
        mFilterAreas = areas
        val titles = listOf(getString(R.string.v2_all)) + areas.map { getString(R.string.v2_area) + " " + it }
        val adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, titles)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // indexOf gives -1 when mArea is null or no longer listed, so the +1 selects "All" at
        // position 0. Example: mArea "3" in ["1", "3"] gives position 2.
        spinner.setSelection(areas.indexOf(mArea) + 1)
    }

    private fun updateList() {
        mShownDevices.clear()
        // With mArea null, every device passes.
        mShownDevices.addAll(DevicesCenter.getInstace().getDevices().filter { mArea == null || it.area == mArea })
        mAdapter.notifyDataSetChanged()
    }

    private inner class DeviceListAdapter : RecyclerView.Adapter<RowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            return RowViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val device = mShownDevices[position]
            holder.mNameTextView.text = UIHelper.getDeviceNameOrZone(device)
            holder.mAreaTypeTextView.text = UIHelper.getAreaTypeString(device)
        }

        override fun getItemCount(): Int = mShownDevices.size
    }

    private class RowViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val mNameTextView: TextView = root.findViewById(android.R.id.text1)
        val mAreaTypeTextView: TextView = root.findViewById(android.R.id.text2)
    }

    companion object {
        fun newInstance(): AllDevicesFragment {
            return AllDevicesFragment()
        }
    }
}
