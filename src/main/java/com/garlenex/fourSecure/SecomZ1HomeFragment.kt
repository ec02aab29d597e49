/*
 * Home screen that hosts a mode change child fragment, a spinner that swaps an all-devices list
 * and a camera pager in one container, and a loading overlay with a seconds countdown.
 * onCreateView builds the views and adds SecomZ1ModeChangeFragment; every later method
 * dereferences those fields with !!, so it must run first. Each resume requests PANEL_AREA and
 * re-registers existing child fragments as area listeners on the mode change fragment, and onStop
 * removes them all. startLoading posts a LoadingProcess that reschedules itself every 100 ms until
 * its countdown reaches zero, then stopLoading hides the overlay and calls afterLoading on the
 * mode change fragment.
 */
package com.garlenex.fourSecure

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.allDevicesTab.DeviceListActivity
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.homeTab.ViewPagerCameraFragment

import org.json.JSONObject

class SecomZ1HomeFragment : PollingCommandFragment() {
    private var mSpinner: Spinner? = null
    private var mCenterBar: RelativeLayout? = null
    private var mSpinnerContainer: FrameLayout? = null
    /**
     * Spinner positions compared in onItemSelected and saved as the selected-fragment preference.
     */
    private val IPCAMS = 1
    private var ALL_DEVICES = 0

    private var mAllDevicesFragment: AllDevicesFragment? = null
    private var mCameraFragment: ViewPagerCameraFragment? = null

    /**
     * Holds the area listeners that the child fragments join; a new instance is made on each
     * onCreateView.
     */
    internal var mModeChangeFragment: SecomZ1ModeChangeFragment? = null

    // Loading Block
    private var loadingBlock: RelativeLayout? = null
    private var loadingImage: ImageView?= null
    internal var loadingCountText: TextView?= null
    private var loadingAnimation: RotateAnimation?= null
    private val ANIMATION_MOVING = 500
    /**
     * Uses the looper of the thread that constructs the fragment; LoadingProcess runs and reposts
     * itself on it.
     */
    private val loadingTimerHandler = Handler()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity.window.setBackgroundDrawable(null)
        val v = inflater!!.inflate(R.layout.fragment_home_secom_z1, container, false)

        mSpinner = v.findViewById<View>(R.id.bottom_fragment_spinner) as Spinner
        initSpinner()
        // The listener is attached before disabling, so the spinner's initial position 0 selection
        // still reaches onItemSelected and adds the all-devices fragment.
        mSpinner!!.isEnabled = false

        mCenterBar = v.findViewById<View>(R.id.center_bar) as RelativeLayout
        mSpinnerContainer = v.findViewById<View>(R.id.spinner_container) as FrameLayout

        /* Only managers see the center bar and the spinner container. */
        if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
            mCenterBar!!.visibility = View.GONE
            mSpinnerContainer!!.visibility = View.GONE
        } else {
            mCenterBar!!.visibility = View.VISIBLE
            mSpinnerContainer!!.visibility = View.VISIBLE
        }

        /* Add the add button if this flavor has the feature. */
        if (FlavorFactory.getFlavorInstance().isEnableAddDevice) {
            initAddDeviceButton(v)
        }

        val fm = childFragmentManager
        mModeChangeFragment = SecomZ1ModeChangeFragment.newInstance()
        mModeChangeFragment!!.setHomeFragment(this)
        // commit() is asynchronous, so the child is attached after onCreateView returns, not
        // inside it.
        fm.beginTransaction().add(R.id.mode_change_container, mModeChangeFragment!!).commit()

        loadingBlock = v.findViewById<View>(R.id.loding_block) as RelativeLayout
        loadingImage = v.findViewById<View>(R.id.countdown_img) as ImageView
        loadingCountText= v.findViewById<View>(R.id.countdown_text) as TextView
        loadingAnimation = getRotateAnimation()

        return v
    }

    override fun onStop() {
        super.onStop()
        // Pairs with onResume, which re-adds the child fragments that already exist.
        mModeChangeFragment!!.removeAllOnAreaChangedListener()
    }

    override fun onResume() {
        super.onResume()

        val params = JSONObject()
        // Asks for the panel areas on every resume with the saved token and an empty JSON body;
        // the error listener is given PANEL_INFO as its command.
        this.sendRESTCommand(HomePortalCommands.PANEL_AREA,
                GlobalInfo.sToken, params,
                SecomZ1PanelAreaResponseListener(this, false),
                SecomZ1PanelAreaErrorListener(this, false, HomePortalCommands.PANEL_INFO),
                false, null)

        // Fragments not built yet are registered later, when onItemSelected creates them.
        if (mAllDevicesFragment != null) {
            mModeChangeFragment!!.addOnAreaChangedListener(mAllDevicesFragment!!)
        }

        if (mCameraFragment != null) {
            mModeChangeFragment!!.addOnAreaChangedListener(mCameraFragment!!)
        }

        if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
            mCenterBar!!.visibility = View.INVISIBLE
            mSpinnerContainer!!.visibility = View.INVISIBLE
        } else {
            mCenterBar!!.visibility = View.VISIBLE
            mSpinnerContainer!!.visibility = View.VISIBLE
        }
    }

    private fun initSpinner() {
        // Only one entry, at index 0, which equals ALL_DEVICES.
        val stringArray = arrayOf(getString(R.string.v2_hd_all_device))
        val adapter = ArrayAdapter(context, R.layout.home_fragment_bottom_spinner_text,
                stringArray)

        adapter.setDropDownViewResource(R.layout.home_fragment_spinner_dropdown_text)

        mSpinner!!.adapter = adapter
        mSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The choice is stored in the preferences file named by
                // GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID.
                val sharedPref = activity.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                if (position == ALL_DEVICES) {
                    val fm = childFragmentManager
                    // Built once on first selection, given the area currently shown and registered
                    // so later area changes reach it.
                    if (mAllDevicesFragment == null) {
                        mAllDevicesFragment = AllDevicesFragment.newInstance()
                        mAllDevicesFragment!!.setShowFilter(false)
                        mAllDevicesFragment!!.setArea(mModeChangeFragment!!.getCurrentAreaShown())
                        mModeChangeFragment!!.addOnAreaChangedListener(mAllDevicesFragment!!)
                    }

                    // One snapshot of the attached children serves both checks below, taken before
                    // this call commits anything.
                    val list = fm.fragments
                    if (list.contains(mCameraFragment) && mCameraFragment != null) {
                        // Hiding instead of removing keeps the camera fragment and its state for
                        // the next switch back.
                        fm.beginTransaction().hide(mCameraFragment!!).commit()
                    }

                    // Both children share spinner_container: the first selection adds the
                    // fragment, later ones only show it again.
                    if (!list.contains(mAllDevicesFragment)) {
                        fm.beginTransaction().add(R.id.spinner_container, mAllDevicesFragment!!).commit()
                    } else {
                        fm.beginTransaction().show(mAllDevicesFragment!!).commit()
                    }

                    mAllDevicesFragment!!.showAddButtonOnToolbar(false)
                    editor.putInt(Constants.getSharedPrefKeySpinnerFragment(), ALL_DEVICES)
                    // commit() writes to disk synchronously on this thread, unlike apply().
                    editor.commit()
                } else if (position == IPCAMS) {
                    val fm = childFragmentManager
                    if (mCameraFragment == null) {
                        mCameraFragment = ViewPagerCameraFragment.newInstance()
                        mCameraFragment!!.setArea(mModeChangeFragment!!.getCurrentAreaShown())
                        mModeChangeFragment!!.addOnAreaChangedListener(mCameraFragment!!)
                    }

                    val list = fm.fragments
                    if (list.contains(mAllDevicesFragment) && mAllDevicesFragment != null) {
                        fm.beginTransaction().hide(mAllDevicesFragment!!).commit()
                    }

                    if (!list.contains(mCameraFragment)) {
                        fm.beginTransaction().add(R.id.spinner_container, mCameraFragment!!).commit()
                    } else {
                        fm.beginTransaction().show(mCameraFragment!!).commit()
                    }

                    editor.putInt(Constants.getSharedPrefKeySpinnerFragment(), IPCAMS)
                    editor.commit()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    /* Create the add button */
    /* Show/Hide add device UI based on the user's access level. */
    private fun initAddDeviceButton(v: View) {

        val addButton = v.findViewById<View>(R.id.add_button) as Button
        addButton.visibility = View.VISIBLE
        addButton.setOnClickListener { startNewActivity(false, DeviceListActivity.newIntent(context)) }

        // The button was made visible above; this check leaves it visible only for master users.
        if (GlobalInfo.sIsMasterUser) {
            addButton.visibility = View.VISIBLE
        } else if (!GlobalInfo.sIsMasterUser) {
            addButton.visibility = View.GONE
        }
    }


    /**
     * nCount is in seconds; for example startLoading(5) shows the overlay and counts down 5, 4,
     * ... 0 over about five seconds.
     */
    fun startLoading(nCount: Int) {
        loadingBlock!!.visibility = View.VISIBLE
        loadingImage!!.setImageResource(R.drawable.icon_countdown)
        loadingImage!!.animation = loadingAnimation
        loadingAnimation!!.start()

        // Start timer
        loadingTimerHandler.postDelayed(LoadingProcess(nCount), 0)
    }

    fun stopLoading() {
        loadingBlock!!.visibility = View.GONE
        mModeChangeFragment!!.afterLoading()
    }

    /**
     * One full turn around the view's centre every 3000 ms at constant speed; repeatCount -1
     * repeats it without end.
     */
    fun getRotateAnimation(): RotateAnimation {
        val rotateAnim = RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)

        rotateAnim.interpolator = LinearInterpolator()
        rotateAnim.duration = 3000
        rotateAnim.repeatCount = -1
        return rotateAnim
    }

    inner class LoadingProcess(delay: Int) : Runnable {
        private var delayMS = 1000
        private var tmStart: Long = 0
        /**
         * Starts above zero so the first run does not stop at once; run() replaces it with the
         * seconds left.
         */
        private var countdown = 100L
        private var nowStatus: String? = null

        init {
            delayMS = delay * 1000
            // Converts seconds to milliseconds with a floor of one second, so startLoading(0)
            // still counts from 1.
            if (delayMS < 1000) delayMS = 1000
            tmStart = System.currentTimeMillis()
            loadingCountText!!.text = ""
        }

        override fun run() {
            // The stop check uses the value from the previous tick, so a displayed 0 stays up for
            // one more 100 ms tick before the overlay closes.
            if (countdown <= 0) {
                stopLoading()
                loadingTimerHandler.removeCallbacks(this)
                return
            }

            // Remaining time rounded to the nearest second by adding 500: with delayMS 5000, at
            // 4400 ms elapsed (600+500)/1000 gives 1, at 4600 ms (400+500)/1000 gives 0.
            countdown = (delayMS - (System.currentTimeMillis() - tmStart) + 500) / 1000
            // A tick that runs late enough to give a negative value leaves the previous text in
            // place.
            if (countdown >= 0) loadingCountText!!.text = String.format("%d", countdown)

            // Polls every 100 ms, so the label changes about once per second while the runnable
            // stays queued.
            loadingTimerHandler.postDelayed(this, 100)
        }
    }

    companion object {
        fun newInstance(): SecomZ1HomeFragment {
            return SecomZ1HomeFragment()
        }
    }

}// Required empty public constructor
