/*
 * Binds healthcare device rows in a RecyclerView for the command fragment: onCreateViewHolder
 * inflates the medical row layout, and onBindViewHolder fills it from a Medical record and sets
 * its click action. Binding follows one of two paths chosen by device type. BRPD-style types
 * (brpd, wtr) show a name, an area, a low-battery flag and a Bluetooth link icon taken from the
 * BRPD database and shared preferences. Other types show blood pressure, glucose, weight,
 * temperature or pill-intake readings. The reading shown is picked by the health user stored for
 * the device's area and zone, and that user record is created on first bind if it is absent.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Medical
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class HCDeviceListAdapterDelegate constructor(private val mCommandFragment: PollingCommandFragment, private val mAdapter: RecyclerView.Adapter<*>) {
    private lateinit var mUserDB:HealthUsersDatabaseHandler
    /**
     * Name of the preferences file that stores a connection flag for each device MAC address.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    init {
        // Needs the fragment to be attached: a null context throws here, so the delegate must be
        // built after the fragment has a context.
        mUserDB = HealthUsersDatabaseHandler(mCommandFragment.context!!)
    }

    fun onCreateViewHolder(parent: ViewGroup): HCDeviceListRowViewHolder {
        val root = LayoutInflater.from(mCommandFragment.context).inflate(R.layout.device_list_row_medical, parent, false)
        return HCDeviceListRowViewHolder(root)
    }

    // Read/update device icon and status info here
    fun onBindViewHolder(holder: HCDeviceListRowViewHolder, medical: Medical) {

        setDeviceName(holder,medical)

        // Only non-BRPD rows do anything on tap, opening the detail screen for the device's area
        // and zone; BRPD rows get a listener that does nothing.
        holder.mRootView.setOnClickListener {
            val type = medical.type
            if (!isBRPDDevice(type)) {
                mCommandFragment.startNewActivity(false, HCDeviceDetailActivity.newIntent(mCommandFragment.context!!, medical.area!!, medical.zone!!))
            }
        }
    }

    private fun setDeviceDetailView(holder: HCDeviceListRowViewHolder, medical: Medical) {

    }


    /**
     * Fills every block of the row, not only the name; it sets block visibilities explicitly
     * because the holder may be recycled from a row of another type.
     */
    private fun setDeviceName(holder: HCDeviceListRowViewHolder, medical: Medical) {

        val  area = medical.area!!
        val  zone = medical.zone!!
        // Looked up before branching, so a HealthUser record is created for this area and zone
        // even for BRPD rows, which never read it.
        val  userData = getUserData(area,zone)
        holder.mIcon.setVisibility(View.VISIBLE)
        val type = medical!!.type!!
        var imageResourceID =
            UIHelper.mapDeviceTypeToDeviceIconResourceID(type)
        holder.mIcon.setImageResource(imageResourceID)
        // Reset first so a recycled holder does not keep a low-battery icon; only a matching fault
        // or bind flag below turns it back on.
        holder.mLowBatteryImage.setVisibility(View.GONE)
        if (isBRPDDevice(type)) { // BRPD
            holder.mUpperBlock.visibility = View.GONE
            holder.mBRPDBlock.visibility = View.VISIBLE
            holder.mBPBlock.visibility = View.GONE
            holder.mBGBlock.visibility = View.GONE
            if (!medical!!.name.isNullOrEmpty()) {
                holder.mBRPDNameTextView!!.text = medical!!.name
            } else {
                holder.mBRPDNameTextView!!.text = UIHelper.getResString(R.string.v2_zone) + " " + medical.zone!!
            }
            holder.mBRPDAreaTextView!!.text = UIHelper.getResString(R.string.v2_area) + " " + medical!!.area!! + " / " + UIHelper.mapTypeToReadableTypeNameByType(type)
            val user_id = GlobalInfo.sUserID
            val db = BRPDDatabaseHandler(mCommandFragment.context!!)
            val sid = medical.sid
            // Bluetooth binding for the current user and device sid; with no binding the link icon
            // shows disconnected and the low-battery icon stays hidden.
            val bind = db.getBindByDeviceID(user_id, sid)
            if (bind != null) {
                // A lowB of 0 hides the icon; any other value shows it.
                if (bind.lowB == 0) {
                    holder.mLowBatteryImage.setVisibility(View.GONE)
                } else {
                    holder.mLowBatteryImage.setVisibility(View.VISIBLE)
                }
                val shared = mCommandFragment.activity!!.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                var connectStatus: Boolean = true
                if (shared != null) {
                    // A MAC with no stored entry counts as connected, so the icon shows connected
                    // until something stores false for that MAC.
                    connectStatus = shared.getBoolean(bind.mac, true)
                } else {
                    connectStatus = true
                }
                if (!connectStatus) {
                    holder.mBRPDConnectIcon!!.setImageResource(R.drawable.icon_ble_disconnect)
                } else {
                    holder.mBRPDConnectIcon!!.setImageResource(R.drawable.icon_ble_connected)
                }
            } else {
                holder.mBRPDConnectIcon!!.setImageResource(R.drawable.icon_ble_disconnect)
            }
        } else { // !BRPD
            // Weight scales, ear thermometers and pill boxes reuse the BG block for their single
            // reading and hide the user block and separator; their low-battery icon follows the
            // live device's fault list rather than the BRPD database.
            if((medical.type =="device_type.weight_scale")||(medical.type =="device_type.ear_thermometer")||(medical.type =="device_type.pvt")){
                holder.mUpperBlock.visibility = View.VISIBLE
                holder.mInrowSeparator.visibility = View.GONE
                holder.mBPBlock.visibility = View.GONE
                holder.mBRPDBlock.visibility = View.GONE
                holder.mUserBlock.visibility = View.GONE
                val device = DevicesCenter.getInstace().getDeviceByAreaZone(medical.area!!, medical.zone!!)
                if (device != null) {
                    // The icon is shown if any fault string equals device_status.low_battery; if
                    // no device is found for the area and zone it stays hidden.
                    val lowBat = device.statusFault.filter {
                        it ==  "device_status.low_battery"
                    }

                    for ( item in lowBat){
                        holder.mLowBatteryImage.visibility = View.VISIBLE
                    }
                }

            }
            else{
                holder.mUpperBlock.visibility = View.VISIBLE
                holder.mBRPDBlock.visibility = View.GONE
                holder.mInrowSeparator.visibility = View.VISIBLE
                holder.mUserBlock.visibility = View.VISIBLE
            }
            // BP
            if (isBPDevice(type!!)) {
                holder.mBPBlock!!.visibility = View.VISIBLE
            }
            else{
                holder.mBPBlock!!.visibility = View.GONE
            }
            // BG
            if (isBGDevice(type!!) ||(medical.type =="device_type.weight_scale")||(medical.type =="device_type.ear_thermometer")||(medical.type =="device_type.pvt")){
                holder.mBGBlock!!.visibility = View.VISIBLE
            } else {
                holder.mBGBlock!!.visibility = View.GONE
            }
            if (!medical!!.name.isNullOrEmpty()) { // Device
                holder.mNameTextView.text = medical.name
            } else {
                // Unnamed devices fall back to the readable name for their type.
                holder.mNameTextView.text = UIHelper.mapTypeToReadableTypeNameByType(type!!)
            }
            // Measuement
            var measuments = medical!!.getmMeasurements()

            // The stored user's id, parsed as an integer, indexes the measurement list: an id of
            // "1" reads the second entry. When the list has no entry at that index, the else
            // branch fills in placeholders. A non-numeric id throws NumberFormatException.
            if(measuments.size>   Integer.parseInt(userData.user_id!!)){
                var measument = measuments.get(Integer.parseInt(userData.user_id!!))
                val name = measument.getmName()
                var date:Date
                // Stored timestamps are parsed as UTC using a literal Z; formatter2 and formatter3
                // get no zone, so dates and times are shown in the device's default zone.
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                var formatter2 = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                val formatter3 = SimpleDateFormat("HH:mm", Locale.getDefault())
                // The date layout comes from the user settings: 0 puts the year first, 1 the day
                // first and 2 the month first; any other value keeps the yyyy/MM/dd default.
                when(GlobalInfo.sUserInfo!!.mDateFormat)
                {
                    0 ->{
                        formatter2= SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                    }
                    1 ->{
                        formatter2 = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    }
                    2 ->{
                        formatter2 = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                    }
                }
                // Name

                if (!name.isNullOrEmpty()) {
                    holder.mAreaTypeTextView!!.text = name
                }
                else{
                    // With no measurement name, the label numbers users from 1, so id 0 shows as
                    // User 1.
                    holder.mAreaTypeTextView!!.text =  mCommandFragment.resources.getString(R.string.v2_user)+ " " +(Integer.parseInt(userData.user_id!!) + 1).toString()
                }

                // BP
                val mBpDate =  measument.getmBp_Data()
                // An empty date shows "-" with a blank time, while an unparsable date shows the
                // current date and time instead.
                if (!mBpDate.isNullOrEmpty()) {
                    try {
                        date = formatter.parse(mBpDate)
                        holder.mBpDate1TextView.text = formatter2.format(date)
                        holder.mBpDate2TextView.text = formatter3.format(date)
                    } catch (e: ParseException) {
                        date = Calendar.getInstance().getTime()
                        holder.mBpDate1TextView.text = formatter2.format(date)
                        holder.mBpDate2TextView.text = formatter3.format(date)
                    }
                }
                else{
                    holder.mBpDate1TextView.text ="-"
                    holder.mBpDate2TextView.text =""
                }

                val mSysValue = measument.getmSystolic()
                // Each missing value shows "-".
                if (!mSysValue.isNullOrEmpty()) {
                    holder.mBPSysTextView!!.text = mSysValue
                } else {
                    holder.mBPSysTextView!!.text = "-"
                }

                val mDiaValue = measument.getmDiastolic()
                if (!mDiaValue.isNullOrEmpty()) {
                    holder.mBpDiaTextView.text = mDiaValue
                } else {
                    holder.mBpDiaTextView.text = "-"
                }

                val mPulseValue = measument.getmPulse()
                if (!mPulseValue.isNullOrEmpty()) {
                    holder.mBpPulseTextView.text = mPulseValue
                } else {
                    holder.mBpPulseTextView.text = "-"
                }

                // BG
                val mBgDate =  measument.getmBg_Data()
                // Uses the same empty and unparsable handling as the BP date.
                if (!mBgDate.isNullOrEmpty()) {
                    try {
                        date = formatter.parse(mBgDate)
                        holder.mBgDate1TextView.text = formatter2.format(date)
                        holder.mBgDate2TextView.text = formatter3.format(date)
                    } catch (e: ParseException) {
                        date = Calendar.getInstance().getTime()
                        holder.mBgDate1TextView.text = formatter2.format(date)
                        holder.mBgDate2TextView.text = formatter3.format(date)
                    }
                }
                else{
                    holder.mBgDate1TextView.text ="-"
                    holder.mBgDate2TextView.text =""
                }

                val mGlucoseValue = measument.getmGlucose()
                if (!mGlucoseValue.isNullOrEmpty()) {
                    holder.mBgGlucoseTextView!!.text = mGlucoseValue
                } else {
                    holder.mBgGlucoseTextView!!.text = "-"
                }
                // Made visible on each bind because the pill-box branch hides it and the holder
                // may later show another type.
                holder.mBgUnitTextView!!.visibility = View.VISIBLE
                // For weight scales, the glucose, date and unit text set above is overwritten with
                // weight data in the same views.
                if(medical.type =="device_type.weight_scale") {
                    //Weight
                    val mWeight = measument.getmWeight()
                    val mWeightLatestDate =  measument.getmWeightLatestDate()
                    var unit = mCommandFragment.resources.getString(R.string.v2_de_weight_kg)
                    var weight = mWeight
                    // When the global weight format equals WEIGHT_UNIT_LB, the lb unit string and
                    // the value from convertKGtoLB replace the kg ones.
                    if(GlobalInfo.sWeightFormat == HCDeviceDetailFragment.WEIGHT_UNIT_LB){
                        unit = mCommandFragment.resources.getString(R.string.v2_de_weight_lb)
                        weight = ThermostatController.convertKGtoLB(mWeight).toString()
                    }
                    holder.mBgUnitTextView!!.text = unit
                    if (!mWeightLatestDate.isNullOrEmpty()) {
                        try {
                            date = formatter.parse(mWeightLatestDate)
                            holder.mBgDate1TextView.text = formatter2.format(date)
                            holder.mBgDate2TextView.text = formatter3.format(date)
                        } catch (e: ParseException) {
                            date = Calendar.getInstance().getTime()
                            holder.mBgDate1TextView.text = formatter2.format(date)
                            holder.mBgDate2TextView.text = formatter3.format(date)
                        }
                    }
                    else{
                        holder.mBgDate1TextView.text ="-"
                        holder.mBgDate2TextView.text =""
                    }
                    if (!weight.isNullOrEmpty()) {
                        holder.mBgGlucoseTextView!!.text = weight
                    } else {
                        holder.mBgGlucoseTextView!!.text = "-"
                    }
                }
                // Thermometers overwrite the same views; when the global temperature format equals
                // TEMPERATURE_UNIT_F, the Fahrenheit unit and the value from converCtoFregular are
                // shown.
                if(medical.type =="device_type.ear_thermometer") {
                    //Temperatue
                    val mTemperature = measument.getmTemperature()
                    val mTemperatureLatestDate = measument.getmTemperatureLatestDate()
                    var unit = mCommandFragment.resources.getString(R.string.v2_degree_c)
                    var temperature = mTemperature
                    if(GlobalInfo.sTempertureFormat == HCDeviceDetailFragment.TEMPERATURE_UNIT_F){
                        unit =  mCommandFragment.resources.getString(R.string.v2_degree_f)
                        var temp = ThermostatController.converCtoFregular(mTemperature)
                        temperature = temp.toString()
                    }
                    holder.mBgUnitTextView!!.text = unit
                    if (!mTemperatureLatestDate.isNullOrEmpty()) {
                        try {
                            date = formatter.parse(mTemperatureLatestDate)
                            holder.mBgDate1TextView.text = formatter2.format(date)
                            holder.mBgDate2TextView.text = formatter3.format(date)
                        } catch (e: ParseException) {
                            date = Calendar.getInstance().getTime()
                            holder.mBgDate1TextView.text = formatter2.format(date)
                            holder.mBgDate2TextView.text = formatter3.format(date)
                        }
                    }
                    else{
                        holder.mBgDate1TextView.text ="-"
                        holder.mBgDate2TextView.text =""
                    }
                    if (!temperature.isNullOrEmpty()) {
                        holder.mBgGlucoseTextView!!.text = temperature
                    } else {
                        holder.mBgGlucoseTextView!!.text = "-"
                    }
                }
                // Pill boxes hide the unit, put a fixed last-intake label in the value view and
                // show the last-taken time in the date views.
                if(medical.type =="device_type.pvt") {
                    //Pill Box
                    val mTakenLatestDate = measument.getmTakenLatestDate()
                    holder.mBgUnitTextView!!.visibility = View.GONE
                    holder.mBgGlucoseTextView!!.text = mCommandFragment.resources.getString(R.string.v2_de_pvt_last_pill_intake)
                    if (!mTakenLatestDate.isNullOrEmpty()) {
                        try {
                            date = formatter.parse(mTakenLatestDate)
                            holder.mBgDate1TextView.text = formatter2.format(date)
                            holder.mBgDate2TextView.text = formatter3.format(date)
                        } catch (e: ParseException) {
                            date = Calendar.getInstance().getTime()
                            holder.mBgDate1TextView.text = formatter2.format(date)
                            holder.mBgDate2TextView.text = formatter3.format(date)
                        }
                    }
                    else{
                        holder.mBgDate1TextView.text ="-"
                        holder.mBgDate2TextView.text =""
                    }

                }
            }
            else{
                // Placeholders shown when there is no measurement for this user's index; the label
                // still numbers the user as id + 1.
                holder.mAreaTypeTextView!!.text =  mCommandFragment.resources.getString(R.string.v2_user)+ " " +(Integer.parseInt(userData.user_id!!) + 1).toString()
                holder.mBpDate1TextView.text ="-"
                holder.mBpDate2TextView.text =""
                holder.mBPSysTextView!!.text = "-"
                holder.mBpDiaTextView.text = "-"
                holder.mBpPulseTextView.text = "-"
                holder.mBgDate1TextView.text ="-"
                holder.mBgDate2TextView.text =""
                holder.mBgGlucoseTextView!!.text = "-"
            }
        }
    }

    /**
     * Returns the stored user for the area and zone, creating and saving a new HealthUser when the
     * lookup returns null, so later binds find the saved record.
     */
    private fun getUserData(area:String,zone:String):HealthUser{
        var user = mUserDB.getUser(area, zone)
        if (user == null) {
            user = HealthUser(area, zone)
            mUserDB.addUser(user)
        }
        return user
    }

    /**
     * Comparisons ignore case; bgpm passes both this test and isBGDevice.
     */
    private fun isBPDevice(type: String) = type.compareTo("device_type.bpm",true) == 0 || type.compareTo("device_type.bgpm",true) == 0

    private fun isBGDevice(type: String) = type.compareTo("device_type.bgm",true) == 0 || type.compareTo("device_type.bgpm",true) == 0

    /**
     * The brpd and wtr types are handled identically throughout the delegate.
     */
    private fun isBRPDDevice(type: String) = type.compareTo("device_type.brpd",true) == 0||type.compareTo("device_type.wtr",true) == 0
}
