package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData

/**
 * Builds and binds rows of the paired list shown by BRPDFragment.
 */
class pairDeviceListAdapterDelegate(private val fragment: BRPDFragment, private val adapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): pairDeviceListRowViewHolder {
        // Uses the same row layout as the bind list; the view holder differs only in type.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.brpd_list_row, parent, false)
        return pairDeviceListRowViewHolder(v)
    }

    fun onBindViewHolder(holder: pairDeviceListRowViewHolder, bind: BRPDBindData) {
        holder.mNameTextView.text = bind.name
        holder.mDetailTextView.text = bind.mac
        // The listener is replaced on every bind, so tapping a recycled row unpairs the MAC it
        // currently shows.
        holder.itemView.setOnClickListener {
            fragment.startNewActivity(false, UnpairActivity.newIntent(fragment.context, bind.mac))
        }
    }
}
