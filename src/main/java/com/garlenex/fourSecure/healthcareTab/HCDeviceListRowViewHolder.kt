/*
 * Holds the views of one medical device row so the binding code can read fields instead of
 * searching the view tree. It groups the container blocks that can be shown or hidden, the brpd
 * block's name, area and connect icon, the bp block's two date lines and three readings, and the
 * bg block's dates, glucose value and unit.
 */
package com.garlenex.fourSecure.healthcareTab

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R

/** Views of one medical device row (R.layout.device_list_row_medical). */
class HCDeviceListRowViewHolder(val mRootView: View) : RecyclerView.ViewHolder(mRootView) {
    /**
     * Every lookup runs when the row is created, and the fields are non-null Kotlin types. The
     * layout must therefore contain each id, or creating the holder throws.
     */
    val mIcon: ImageView = mRootView.findViewById(R.id.icon_image_view)
    val mLowBatteryImage: ImageView = mRootView.findViewById(R.id.low_battery_image_view)

    /**
     * Container views, separate from the text inside them, so a whole section can be shown or
     * hidden at once.
     */
    val mUpperBlock: View = mRootView.findViewById(R.id.upper_block)
    val mBRPDBlock: View = mRootView.findViewById(R.id.brpd_block)
    val mBPBlock: View = mRootView.findViewById(R.id.bp_block)
    val mBGBlock: View = mRootView.findViewById(R.id.bg_block)
    val mInrowSeparator: View = mRootView.findViewById(R.id.inrow_separator)
    val mUserBlock: View = mRootView.findViewById(R.id.user_block)

    /**
     * Views inside the brpd block.
     */
    val mBRPDNameTextView: TextView = mRootView.findViewById(R.id.brpd_name_text_view)
    val mBRPDAreaTextView: TextView = mRootView.findViewById(R.id.brpd_area_text_view)
    val mBRPDConnectIcon: ImageView = mRootView.findViewById(R.id.brpd_connect_icon)

    /**
     * Name and area/type lines, followed by the bp block's date and reading fields.
     */
    val mNameTextView: TextView = mRootView.findViewById(R.id.name_text_view)
    val mAreaTypeTextView: TextView = mRootView.findViewById(R.id.area_type_text_view)
    val mBpDate1TextView: TextView = mRootView.findViewById(R.id.bp_date1_text_view)
    val mBpDate2TextView: TextView = mRootView.findViewById(R.id.bp_date2_text_view)
    val mBPSysTextView: TextView = mRootView.findViewById(R.id.bp_sys_text_view)
    val mBpDiaTextView: TextView = mRootView.findViewById(R.id.bp_dia_text_view)
    val mBpPulseTextView: TextView = mRootView.findViewById(R.id.bp_pulse_text_view)

    /**
     * Views inside the bg block; the unit has its own view, separate from the glucose value.
     */
    val mBgDate1TextView: TextView = mRootView.findViewById(R.id.bg_date1_text_view)
    val mBgDate2TextView: TextView = mRootView.findViewById(R.id.bg_date2_text_view)
    val mBgGlucoseTextView: TextView = mRootView.findViewById(R.id.bg_glucose_text_view)
    val mBgUnitTextView: TextView = mRootView.findViewById(R.id.bg_unit_text_view)
}
