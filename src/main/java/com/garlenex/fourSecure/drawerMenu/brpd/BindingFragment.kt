/*
 * Shows a screen for binding a chosen device, given by MAC and name, to another device. A list of
 * devices filtered by the BRPD predicate fills a RecyclerView. An add icon opens a dialog for
 * typing a device id, whose OK button goes to BindDeviceIdOkListener. Bind writes a bind record
 * for the current user to the local database and finishes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

import java.util.ArrayList

class BindingFragment : PollingCommandFragment() {

    private lateinit var mAdapter: bindDeviceListAdapter
    private lateinit var mRecycler : RecyclerView
    private lateinit var mAddIcon: ImageView

    /**
     * Empty until newInstance or the arguments bundle sets it. It is internal so the bind
     * listeners can read it through the fragment.
     */
    internal var mDeviceMac: String = ""
    internal var mDeviceName: String = ""

    /**
     * The device list is fixed at construction. View creation and row binding are handed to a
     * delegate that holds both the fragment and this adapter.
     */
    private class bindDeviceListAdapter(private var mDevices: ArrayList<Device>, private var mFragment: BindingFragment)
        : RecyclerView.Adapter<bindDeviceListRowViewHolder>() {

        private val mDelegate = bindDeviceListAdapterDelegate(mFragment, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): bindDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: bindDeviceListRowViewHolder, position: Int) {
            val dev = mDevices[position]
            mDelegate.onBindViewHolder(holder, dev)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }
    }

    /**
     * The inflater is forced non-null, so a null inflater throws here.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_brpd_binding, container, false)
        // Reading the arguments here restores the MAC and name after the fragment is recreated.
        // Missing keys fall back to "".
        arguments?.let { mDeviceMac = it.getString(BindingActivity.EXTRA_DEVICE_MAC, ""); mDeviceName = it.getString(BindingActivity.EXTRA_DEVICE_NAME, "") }

        // Lists only the devices matching BRPDPredicate, as they are when the view is created.
        val deviceList = DevicesCenter.getInstace().getDevices(DevicesCenter.BRPDPredicate)
        mAdapter = bindDeviceListAdapter(deviceList, this)

        mRecycler = v.findViewById(R.id.recycler_view)
        mRecycler.layoutManager = LinearLayoutManager(activity as Context)
        mRecycler.adapter = mAdapter

        mAddIcon = v.findViewById(R.id.binding_other)
        mAddIcon.setOnClickListener { showEnterNameDialog() }

        return v
    }

    /**
     * The OK button's listener is given the EditText, so it can read the id when the button is
     * pressed. Cancel has no listener and just dismisses the dialog.
     */
    fun showEnterNameDialog(){
        val builder = AlertDialog.Builder(context)
        var inflater = getLayoutInflater(null)
        val alertContentView = inflater.inflate(R.layout.dialog_binding_add, null)
        val deviceIDEditText = alertContentView.findViewById(R.id.device_id_edit_text) as EditText
        val listener = BindDeviceIdOkListener(this, deviceIDEditText)
        builder.setPositiveButton(R.string.v2_ok, listener)
        builder.setNegativeButton(getString(R.string.v2_cancel), null)
        builder.setView(alertContentView)

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Builds the same record as BindDeviceIdResponseListener, with 0 as the last field, and adds
     * it with no response check. It then closes the activity.
     */
    fun Bind(device_id: String){
        val bindData = BRPDBindData(GlobalInfo.sUserID, mDeviceMac, mDeviceName, device_id, 0)
        val bindDB = BRPDDatabaseHandler(context)
        bindDB.addBind(bindData)
        activity.finish()
    }

    companion object {

        /**
         * Sets the fields directly and also in the arguments. The arguments keep the values when a
         * recreated instance starts with empty fields.
         */
        fun newInstance(mac: String, name: String): BindingFragment {
            val fragment = BindingFragment()
            fragment.mDeviceMac = mac
            fragment.mDeviceName = name
            fragment.arguments = Bundle().apply { putString(BindingActivity.EXTRA_DEVICE_MAC, mac); putString(BindingActivity.EXTRA_DEVICE_NAME, name) }

            return fragment
        }
    }
}
