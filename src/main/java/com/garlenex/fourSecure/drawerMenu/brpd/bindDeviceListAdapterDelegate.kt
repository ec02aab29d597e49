package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

/**
 * Builds and binds rows of the device list shown by BindingFragment.
 */
class bindDeviceListAdapterDelegate(private val fragment: BindingFragment, private val adapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): bindDeviceListRowViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so its layout params apply.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.brpd_list_row, parent, false)
        return bindDeviceListRowViewHolder(v)
    }

    fun onBindViewHolder(holder: bindDeviceListRowViewHolder, device: Device) {
        holder.mNameTextView.text = UIHelper.getDeviceNameOrZone(device)
        holder.mDetailTextView.text = UIHelper.getAreaTypeString(device)
        // The listener is set again on every bind, so a recycled row always binds the sid of the
        // device it now shows.
        holder.itemView.setOnClickListener { fragment.Bind(device.sid) }
    }
}
