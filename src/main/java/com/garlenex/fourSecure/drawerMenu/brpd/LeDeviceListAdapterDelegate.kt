package com.garlenex.fourSecure.drawerMenu.brpd

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.ViewGroup

import com.garlenex.fourSecure.R

class LeDeviceListAdapterDelegate(private val fragment: BRPDFragment, private val adapter: BRPDFragment.leDeviceListAdapter) {

    fun onCreateViewHolder(parent: ViewGroup): LeDeviceListRowViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.brpd_list_row, parent, false)
        return LeDeviceListRowViewHolder(v)
    }

    fun onBindViewHolder(holder: LeDeviceListRowViewHolder, device: BluetoothDevice) {
        holder.mNameTextView.text = device.name ?: ""
        holder.mDetailTextView.text = device.address
        holder.itemView.setOnClickListener { fragment.bond(device) }
    }
}
