/*
 * Shows one panel area at a time, taken from GlobalInfo.sAreaInfo, together with its last known
 * mode. The prev and next buttons cycle through the areas, and every change of the shown area is
 * pushed to the registered OnAreaChangedListener objects. The arm, home and disarm buttons each
 * open a PIN dialog whose OK listener hands the code to a delayed submit task. doVerifyingPincode
 * posts PANEL_MODE_POST with the area, mode and PIN, and on success records the mode locally; for
 * arm or home it also starts the linked home fragment's countdown, using the delay from the reply.
 * afterLoading then reads the panel's actual modes with PANEL_MODE.
 */
package com.garlenex.fourSecure

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONArray
import org.json.JSONObject

/** Secom Z1 mode change (arm / home / disarm) of the area shown, each confirmed with the user's PIN. */
class SecomZ1ModeChangeFragment : CommandFragment() {

    /**
     * AllDevicesFragment implements this and turns each call into setArea.
     */
    interface OnAreaChangedListener {
        fun onAreaChanged(area: Int)
    }

    /**
     * Stays null until setHomeFragment is called; without it, a successful arm or home only
     * updates the mode text and starts no countdown.
     */
    private var mHomeFragment: SecomZ1HomeFragment? = null
    /**
     * Kept in registration order, and addOnAreaChangedListener keeps duplicates out.
     */
    private val mAreaListeners = ArrayList<OnAreaChangedListener>()
    /**
     * Area numbers in the order the PANEL_AREA reply lists them; showArea cycles through exactly
     * this order.
     */
    private val mAreas = ArrayList<Int>()
    /**
     * updateAreas never clears this map, so an area that drops out of a new reply keeps its entry,
     * but it can no longer be shown.
     */
    private val mAreaModes = HashMap<Int, String>()

    /**
     * Starts at 1; updateAreas moves it to the first listed area when 1 is not among the areas.
     */
    @JvmField
    var mCurrentAreaShown: Int = 1

    private var mAreaTextView: TextView? = null
    private var mModeTextView: TextView? = null

    fun setHomeFragment(fragment: SecomZ1HomeFragment) {
        mHomeFragment = fragment
    }

    fun getCurrentAreaShown(): Int = mCurrentAreaShown

    fun addOnAreaChangedListener(listener: OnAreaChangedListener) {
        if (!mAreaListeners.contains(listener)) {
            mAreaListeners.add(listener)
        }
    }

    fun removeAllOnAreaChangedListener() {
        mAreaListeners.clear()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_secom_z1_mode_change, container, false)
        mAreaTextView = v.findViewById(R.id.area_text_view)
        mModeTextView = v.findViewById(R.id.mode_text_view)

        // Prev and next step by -1 and +1 through mAreas and wrap at both ends.
        v.findViewById<View>(R.id.area_prev_button).setOnClickListener { showArea(-1) }
        v.findViewById<View>(R.id.area_next_button).setOnClickListener { showArea(1) }

        val armButton = v.findViewById<Button>(R.id.arm_button)
        val homeButton = v.findViewById<Button>(R.id.home_button)
        val disarmButton = v.findViewById<Button>(R.id.disarm_button)
        // Arm and home share the arming dialog; doVerifyingPincode tells them apart later by the
        // button id.
        armButton.setOnClickListener { initArmPinCodeUI(armButton) }
        homeButton.setOnClickListener { initArmPinCodeUI(homeButton) }
        disarmButton.setOnClickListener { initDisarmPinCodeUI(disarmButton) }

        // Fills the view from data already held in GlobalInfo, before any new PANEL_AREA reply
        // arrives.
        updateAreas()
        return v
    }

    /** Reads the areas and their modes from GlobalInfo.sAreaInfo (PANEL_AREA reply). */
    fun updateAreas() {
        mAreas.clear()
        val info = GlobalInfo.sAreaInfo
        for (i in 0 until info.length()) {
            // Non-object items are skipped, and so are items whose "area" is missing or not an
            // integer string: optString gives "" or, say, "A", and toIntOrNull turns either into
            // null.
            val item = info.optJSONObject(i) ?: continue
            val area = item.optString("area").toIntOrNull() ?: continue
            mAreas.add(area)
            // A mode is written only when the item has one, so a reply without modes keeps the
            // modes learned from PANEL_MODE.
            if (item.has("mode")) {
                mAreaModes[area] = item.optString("mode")
            }
        }
        // Example: with areas [2, 3] and 1 shown, area 2 becomes the shown area and the listeners
        // are told. With no areas, the shown area stays and no listener is notified.
        if (mAreas.isNotEmpty() && !mAreas.contains(mCurrentAreaShown)) {
            mCurrentAreaShown = mAreas[0]
            notifyAreaChanged()
        }
        updateUI()
    }

    private fun showArea(step: Int) {
        // With zero or one area there is nothing to step to.
        if (mAreas.size < 2) return
        // Adding size before the modulo keeps the index non-negative. Example: with areas [1, 2,
        // 3] and 1 shown (index 0), step -1 gives (0 - 1 + 3) % 3 = 2, which is area 3.
        val index = (mAreas.indexOf(mCurrentAreaShown) + step + mAreas.size) % mAreas.size
        mCurrentAreaShown = mAreas[index]
        notifyAreaChanged()
        updateUI()
    }

    private fun notifyAreaChanged() {
        // Iterates over a copy, so a listener may add listeners or clear the list during its
        // callback without a ConcurrentModificationException.
        for (listener in ArrayList(mAreaListeners)) {
            listener.onAreaChanged(mCurrentAreaShown)
        }
    }

    private fun updateUI() {
        // The ?. calls skip the view update before onCreateView, while the text views are still
        // null; only the state changes then.
        mAreaTextView?.text = getString(R.string.v2_area) + " " + mCurrentAreaShown
        // An area with no known mode shows empty text.
        mModeTextView?.text = mAreaModes[mCurrentAreaShown] ?: ""
    }

    /**
     * The title copies the pressed button's label, so modeButton has to be a TextView; Button is
     * one.
     */
    private fun createPinCodeDialog(modeButton: View): Triple<AlertDialog, EditText, View> {
        val content = LayoutInflater.from(context).inflate(R.layout.dialog_pin_code, null)
        content.findViewById<TextView>(R.id.title).text = (modeButton as TextView).text
        val dialog = AlertDialog.Builder(context).setView(content).create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        return Triple(dialog, content.findViewById<EditText>(R.id.pin_code_edit_text), content.findViewById<View>(R.id.ok_button))
    }

    /** PIN dialog for arming (arm / home). */
    private fun initArmPinCodeUI(modeButton: View) {
        // A new dialog and a new listener are made on every click; the listener keeps the
        // fragment, the dialog and the button for its submit task.
        val (dialog, codeEditText, okButton) = createPinCodeDialog(modeButton)
        okButton.setOnClickListener(ArmPinCodeClickListener(this, dialog, modeButton, codeEditText))
        dialog.show()
    }

    /** PIN dialog for disarming. */
    private fun initDisarmPinCodeUI(modeButton: View) {
        val (dialog, codeEditText, okButton) = createPinCodeDialog(modeButton)
        okButton.setOnClickListener(DisarmPinCodeClickListener(this, dialog, modeButton, codeEditText))
        dialog.show()
    }

    /** Sends the mode of `modeButton` for `area`, with the PIN `code` that the panel verifies. */
    fun doVerifyingPincode(area: String, modeButton: View, code: String) {
        // Any id other than arm or home, the disarm button included, maps to "disarm".
        val mode = when (modeButton.id) {
            R.id.arm_button -> MODE_ARM
            R.id.home_button -> MODE_HOME
            else -> MODE_DISARM
        }
        val params = JSONObject()
        params.put("area", area)
        params.put("mode", mode)
        params.put("pincode", code)

        // The reply handler works on referencedFragment, which is handed to it together with this,
        // rather than on the enclosing instance.
        sendRESTCommand(HomePortalCommands.PANEL_MODE_POST, GlobalInfo.sToken, params,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            val fragment = referencedFragment as SecomZ1ModeChangeFragment
                            // The mode is recorded at once, without waiting for PANEL_MODE. A
                            // non-numeric area string leaves the map unchanged, but the UI is
                            // still redrawn.
                            area.toIntOrNull()?.let { fragment.mAreaModes[it] = mode }
                            fragment.updateUI()
                            val home = fragment.mHomeFragment
                            // Disarm never starts a countdown.
                            if (mode != MODE_DISARM && home != null) {
                                // optInt falls back to 3 when "delay" is missing or cannot be read
                                // as a number; a string such as "10" gives 10.
                                val delay = responseJsonObject.optInt("delay", DEFAULT_EXIT_DELAY_S)
                                // Set before the countdown starts; afterLoading clears it again.
                                GlobalInfo.sArmLoading = true
                                home.startLoading(delay)
                            }
                        }
                    }
                },
                VolleyErrorListener(this, true, HomePortalCommands.PANEL_MODE_POST), true, null)
    }

    /** Called when the arming countdown has ended: reads the modes the panel reports now. */
    fun afterLoading() {
        // Cleared before the request is sent, so the flag is false even if PANEL_MODE fails.
        GlobalInfo.sArmLoading = false
        sendRESTCommand(HomePortalCommands.PANEL_MODE, GlobalInfo.sToken, JSONObject(),
                object : VolleyResponseListener(this, false) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            val fragment = referencedFragment as SecomZ1ModeChangeFragment
                            // A reply without "data" changes no mode, but the UI is still redrawn.
                            val modes = responseJsonObject.optJSONArray("data") ?: JSONArray()
                            for (i in 0 until modes.length()) {
                                val item = modes.optJSONObject(i) ?: continue
                                val area = item.optString("area").toIntOrNull() ?: continue
                                // Unlike updateAreas, this stores "" for an item that has no
                                // "mode", which blanks that area's mode text.
                                fragment.mAreaModes[area] = item.optString("mode")
                            }
                            fragment.updateUI()
                        }
                    }
                },
                VolleyErrorListener(this, false, HomePortalCommands.PANEL_MODE), false, null)
    }

    companion object {
        /**
         * Public because both PIN click listeners schedule their submit task this many
         * milliseconds after OK is pressed.
         */
        const val PIN_SUBMIT_DELAY_MS = 300L
        /**
         * Used when the arming reply has no usable "delay".
         */
        private const val DEFAULT_EXIT_DELAY_S = 3
        private const val MODE_ARM = "arm"
        private const val MODE_HOME = "home"
        private const val MODE_DISARM = "disarm"

        fun newInstance(): SecomZ1ModeChangeFragment {
            return SecomZ1ModeChangeFragment()
        }
    }
}
