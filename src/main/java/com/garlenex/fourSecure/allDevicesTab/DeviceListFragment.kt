/*
 * Runs device learning. The first creation of the view posts learning=1 to the panel, and the done
 * button posts learning=0; StartLearningResponseListener, the two TimerManager instances and their
 * listener classes handle what follows. Each GET_PANEL_LEARNING reply replaces the list of learned
 * devices. Tapping a row puts EditDeviceFragment in add mode in place of this fragment, on the
 * back stack. Both timers are stopped when the fragment is destroyed.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONArray
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

/** Device learning: the panel learns new devices while this page polls the list of devices learned so far. */
class DeviceListFragment : CommandFragment() {

    /** Calls `onSchedule` every period (off the UI thread) until stopped, and `onTimeout` once when `timeoutMs` has passed. */
    class TimerManager(var timeoutMs: Long, private val listener: OnTimerManagerListener) {

        /**
         * Both callbacks run on the Timer thread; by the time onTimeout is called, the timer has
         * already been stopped.
         */
        interface OnTimerManagerListener {
            fun onSchedule()
            fun onTimeout()
        }

        private var mTimer: Timer? = null

        /**
         * start and stop share the manager's lock, so calls from the UI thread and from the timer
         * thread cannot interleave on mTimer.
         */
        @Synchronized
        fun start(periodMs: Long) {
            // Cancels any earlier run, so each manager has at most one timer. The timeout counts
            // from the latest start.
            stop()
            val startTime = System.currentTimeMillis()
            // A daemon Timer thread, so it does not keep the process alive.
            val timer = Timer(true)
            // Delay 0 makes the first tick immediate. With a 3,000 ms period and a 180,000 ms
            // timeout, ticks on time fall at 0, 3 s and so on, and the tick at 180 s fires
            // onTimeout instead of onSchedule, so onSchedule runs at most 60 times.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // timeoutMs is a var that is read on every tick, so a change also affects a
                    // timer that is already running.
                    if (System.currentTimeMillis() - startTime >= timeoutMs) {
                        // Cancelling from inside its own task is allowed; it prevents further runs
                        // while this run goes on to call onTimeout.
                        stop()
                        listener.onTimeout()
                    } else {
                        listener.onSchedule()
                    }
                }
            }, 0, periodMs)
            mTimer = timer
        }

        @Synchronized
        fun stop() {
            mTimer?.cancel()
            mTimer = null
        }
    }

    /**
     * One entry of the GET_PANEL_LEARNING data; optString turns any missing field into "".
     */
    class LearnedDevice(val area: String, val zone: String, val sid: String, val type: String, val name: String)

    val UPDATE_PERIOD_IN_MS = 3000L

    /**
     * Both managers share the three-minute learning timeout.
     */
    val mUpdateTimer = TimerManager(LEARNING_TIMEOUT_MS, UpdateTimerListener(this))
    val mRefreshAnimationTimer = TimerManager(LEARNING_TIMEOUT_MS, RefreshAnimationTimerListener(this))

    /**
     * Built on first use, which needs an attached context. It cannot be cancelled, so only its OK
     * button closes it.
     */
    val mTimeoutDialog: AlertDialog by lazy {
        AlertDialog.Builder(context).apply {
            setMessage(R.string.v2_mg_learning_timeout)
            setPositiveButton(R.string.v2_ok, TimeoutDialogCloseListener(this@DeviceListFragment))
        }.create().also {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            mDialogs.add(it)
        }
    }

    private val mLearnedDevices = ArrayList<LearnedDevice>()
    private val mAdapter = ListAdapter()
    private var mRefreshImageView: ImageView? = null
    /**
     * The fragment instance survives while EditDeviceFragment replaces it on the back stack, so
     * this flag stops learning from being restarted when the view is created again.
     */
    private var mIsLearningStarted = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_device_list, container, false)

        mRefreshImageView = v.findViewById(R.id.refresh_image_view)
        val recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity as Context)
        recyclerView.adapter = mAdapter

        // Done turns learning off on the panel rather than just leaving the page.
        v.findViewById<View>(R.id.done_button).setOnClickListener { startLearning(false) }

        if (!mIsLearningStarted) {
            mIsLearningStarted = true
            startLearning(true)
        }
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping both managers here ends their timer threads, so no further ticks arrive after
        // the fragment is destroyed.
        mUpdateTimer.stop()
        mRefreshAnimationTimer.stop()
    }

    /** Turns learning on the panel on (then polls) or off (then closes the page). */
    fun startLearning(isActivated: Boolean) {
        val params = JSONObject()
        // The panel gets the learning switch as the string "1" or "0".
        params.put("learning", if (isActivated) "1" else "0")
        sendRESTCommand(HomePortalCommands.POST_PANEL_LEARNING, GlobalInfo.sToken, params,
                StartLearningResponseListener(this, isActivated, this, true),
                VolleyErrorListener(this, true, HomePortalCommands.POST_PANEL_LEARNING), true, null)
    }

    /**
     * isFirstTime goes to both listeners and to sendRESTCommand in the same places where
     * startLearning passes true.
     */
    fun getLearningDeviceList(isFirstTime: Boolean) {
        sendRESTCommand(HomePortalCommands.GET_PANEL_LEARNING, GlobalInfo.sToken, JSONObject(),
                object : VolleyResponseListener(this, isFirstTime) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            (referencedFragment as DeviceListFragment).setLearnedDevices(responseJsonObject.optJSONArray("data") ?: JSONArray())
                        }
                    }
                },
                VolleyErrorListener(this, isFirstTime, HomePortalCommands.GET_PANEL_LEARNING), isFirstTime, null)
    }

    private fun setLearnedDevices(data: JSONArray) {
        // Every poll replaces the whole list, so an empty or missing data array empties it.
        mLearnedDevices.clear()
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            mLearnedDevices.add(LearnedDevice(item.optString("area"), item.optString("zone"),
                    item.optString("sid"), item.optString("type"), item.optString("name")))
        }
        mAdapter.notifyDataSetChanged()
    }

    /** One step of the refresh indicator, on the UI thread. */
    internal fun showNextRefreshAnimationStep() {
        // Example: 270 + 90 = 360, and 360 % 360 = 0, so the rotation cycles through four quarter
        // turns and stays below 360.
        mRefreshImageView?.let { it.rotation = (it.rotation + 90f) % 360f }
    }

    private fun openEditDevice(device: LearnedDevice) {
        // replace together with addToBackStack lets back return to this same fragment instance.
        activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, EditDeviceFragment.newInstance(device.area, device.zone, device.sid, device.name, true))
                .addToBackStack(null)
                .commit()
    }

    private inner class ListAdapter : RecyclerView.Adapter<RowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            return RowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.device_learning_list_row, parent, false))
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val device = mLearnedDevices[position]
            // A device without a name is shown by its zone number.
            holder.mNameTextView.text = if (device.name.isNotEmpty()) device.name else getString(R.string.v2_zone) + " " + device.zone
            holder.mAreaTypeTextView.text = getString(R.string.v2_area) + " " + device.area + " / " + UIHelper.mapTypeToReadableTypeNameByType(device.type)
            // The listener is set on every bind, so a recycled row opens the device now at its
            // position.
            holder.itemView.setOnClickListener { openEditDevice(device) }
        }

        override fun getItemCount(): Int = mLearnedDevices.size
    }

    private class RowViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val mNameTextView: TextView = root.findViewById(R.id.name_text_view)
        val mAreaTypeTextView: TextView = root.findViewById(R.id.area_type_text_view)
    }

    companion object {
        /**
         * 3 * 60 * 1000 = 180,000 ms.
         */
        private const val LEARNING_TIMEOUT_MS = 3 * 60 * 1000L

        fun newInstance(): DeviceListFragment {
            return DeviceListFragment()
        }
    }
}
