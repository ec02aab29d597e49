package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garlenex.fourSecure.R

/**
 * Row of the bind list; both view ids must exist in brpd_list_row, or construction throws.
 */
class bindDeviceListRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mNameTextView: TextView = itemView.findViewById(R.id.name_text_view)
    val mDetailTextView: TextView = itemView.findViewById(R.id.detail_text_view)
}
