/*
 * Shows one medical device, found in MedicalsCenter by area and zone, together with the health
 * user it is assigned to. Tapping the user line starts HCUserSelectActivity. The result comes back
 * through HCDeviceDetailActivity to onSelectUserResult. That method saves the chosen index as the
 * HealthUser row for this area and zone, then redraws the line. userName turns an index into a
 * name taken from the device's measurements, or into a numbered default.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Medical
import com.garlenex.fourSecure.models.MedicalsCenter

/** Detail of one medical device: which health user's readings it shows, chosen in HCUserSelectActivity. */
class HCDeviceDetailFragment : CommandFragment() {

    /**
     * Read on first use. The arguments come from newInstance; a fragment made any other way throws
     * here.
     */
    private val mArea by lazy { arguments!!.getString(ARG_AREA, "") }
    private val mZone by lazy { arguments!!.getString(ARG_ZONE, "") }
    private var mUserTextView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_hc_device_detail, container, false)
        // May be null. The name line then falls back to the readable name of the empty type "".
        val medical = MedicalsCenter.getInstace().getMedicalByAreaZone(mArea, mZone)

        val name = medical?.name
        v.findViewById<TextView>(R.id.name_text_view).text =
                if (!name.isNullOrEmpty()) name else UIHelper.mapTypeToReadableTypeNameByType(medical?.type ?: "")
        v.findViewById<TextView>(R.id.area_type_text_view).text =
                getString(R.string.v2_area) + " " + mArea + " " + getString(R.string.v2_zone) + " " + mZone

        mUserTextView = v.findViewById(R.id.user_text_view)
        mUserTextView!!.setOnClickListener {
            // Started from the activity so the host's onActivityResult sees REQUEST_SELECT_USER
            // and can forward the result.
            activity!!.startActivityForResult(HCUserSelectActivity.newIntent(context!!, mArea, mZone), REQUEST_SELECT_USER)
        }
        updateUserText()
        return v
    }

    /** The result of HCUserSelectActivity: the chosen user index becomes this device's health user. */
    fun onSelectUserResult(resultCode: Int, data: Intent?) {
        // A cancelled pick, or one with no data, leaves the stored user unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return
        // A missing extra selects index 0, the first user.
        val index = data.getIntExtra(SELECT_USER_EXTRA, 0)
        val db = HealthUsersDatabaseHandler(context!!)
        val user = HealthUser(mArea, mZone, index.toString())
        // Keeps one row per area and zone: adds it the first time, updates it after that.
        if (db.getUser(mArea, mZone) == null) db.addUser(user) else db.updateUser(user)
        updateUserText()
    }

    private fun updateUserText() {
        val user = HealthUsersDatabaseHandler(context!!).getUser(mArea, mZone)
        // The index is stored as a string. A missing row or a non-numeric value reads as 0.
        val index = user?.user_id?.toIntOrNull() ?: 0
        mUserTextView?.text = userName(context!!, MedicalsCenter.getInstace().getMedicalByAreaZone(mArea, mZone), index)
    }

    companion object {
        const val WEIGHT_UNIT_LB = "lb"
        const val TEMPERATURE_UNIT_F = "F"
        /**
         * The intent key under which the chosen user index is returned.
         */
        const val SELECT_USER_EXTRA = "select_user_extra"
        /**
         * Matched in HCDeviceDetailActivity.onActivityResult.
         */
        const val REQUEST_SELECT_USER = 1

        private const val ARG_AREA = "area"
        private const val ARG_ZONE = "zone"

        fun newInstance(area: String, zone: String): HCDeviceDetailFragment {
            val fragment = HCDeviceDetailFragment()
            val args = Bundle()
            args.putString(ARG_AREA, area)
            args.putString(ARG_ZONE, zone)
            fragment.arguments = args
            return fragment
        }

        /** The name the measurements give user `index`, else "User n" (n counted from 1). */
        internal fun userName(context: Context, medical: Medical?, index: Int): String {
            val measurements = medical?.getmMeasurements()
            // An index past the end of the measurements falls back. With 2 measurements, index 2
            // gives the user label followed by " 3".
            val name = if (measurements != null && index < measurements.size) measurements[index].getmName() else null
            // Counts from 1: index 0 with an empty name gives the user label followed by " 1".
            return if (!name.isNullOrEmpty()) name else context.getString(R.string.v2_user) + " " + (index + 1)
        }
    }
}
