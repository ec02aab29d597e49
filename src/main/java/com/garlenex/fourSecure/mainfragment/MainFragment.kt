package com.garlenex.fourSecure.mainfragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.BackPressedFragment
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.drawerMenu.CodeDialogManager
import com.garlenex.fourSecure.drawerMenu.code.CodeActivity
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.panelManagement.PanelManagementActivity
import com.garlenex.fourSecure.drawerMenu.service.ServicePaymentActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.healthcareTab.HealthCareFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.homeTab.HomeFragment
import com.garlenex.fourSecure.SecomZ1HomeFragment as Z1HomeFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.Panel
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

open class MainFragment : PollingCommandFragment(), CommandFragment.TokenExpirationListener, BackPressedFragment {

    companion object {
        fun newInstance() = MainFragment()
    }

    private val TAB_POSTION_ALLDEVICE = 1
    private val TAB_POSITION_HA = 2
    private val TAB_POSITION_CAMS = 3
    private val TAB_POSITION_EVENTS = 4

    private val Z1_FW_PREFIX = "Z1 " //firmware version prefix of Z1 panels
    private val TAB_INDICATOR_HEIGHT = 5
    private val SETTING_CODE_BLOCK = 1
    private val SETTING_BY_PASS_BLOCK = 2

    private lateinit var mRoot: View
    private var mTabSecurity: TabIndex? = null
    private var mTabAllDevice: TabIndex? = null
    private var mTabAutomation: TabIndex? = null
    private var mTabCam: TabIndex? = null
    private var mTabEvent: TabIndex? = null
    private var mTabHealthcare: TabIndex? = null
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mEmailTextView: TextView
    private lateinit var mOfflineBlocker: View
    private lateinit var mBadge: View
    private lateinit var mBadgeText: TextView
    private var mHAFragment: HAFragment? = null
    private var mCheckPassword: EditText? = null
    private var mTabList = ArrayList<TabIndex>()
    private var mCurrentTabPosition = 0
    private var TAB_POSITION_HOME = 0
    private var mMenuItemAddButton: MenuItem? = null
    private var mConfirmPasswordDialog: AlertDialog? = null
    private var mBadgeCount = 0

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater!!.inflate(R.layout.fragment_main, container, false)
        mOfflineBlocker = mRoot.findViewById(R.id.offline_blocker)
        addUniqueTokenExpirationListener(this)
        init()
        WebsocketReceiver.getInstance().init()
        return mRoot
    }

    private fun initTabList() {
        var fragment:CommandFragment
        if (GlobalInfo.sFMVersion.startsWith(Z1_FW_PREFIX)) {
            fragment = Z1HomeFragment.newInstance()
        } else {
            fragment = HomeFragment.newInstance()
        }

        mTabSecurity = TabIndex(R.string.v2_home, TAB_POSITION_HOME, R.drawable.tab_security_on, R.drawable.tab_security_on, fragment)
        fragment = AllDevicesFragment.newInstance()
        mTabAllDevice = TabIndex(R.string.v2_hd_all_device, TAB_POSTION_ALLDEVICE, R.drawable.tab_device, R.drawable.tab_device_on, fragment)
        fragment = HAFragment.newInstance()
        mTabAutomation = TabIndex(R.string.v2_hd_automation, TAB_POSITION_HA, R.drawable.tab_automation, R.drawable.tab_automation_on, fragment)
        fragment = IPCamDeviceFragment.newInstance()
        mTabCam = TabIndex(R.string.v2_hd_cam, TAB_POSITION_CAMS, R.drawable.tab_cam, R.drawable.tab_cam_on, fragment)
        fragment = EventsFragment.newInstance()
        mTabEvent = TabIndex(R.string.v2_hd_event, TAB_POSITION_EVENTS, R.drawable.tab_event, R.drawable.tab_event_on, fragment)
        fragment = HealthCareFragment.newInstance()
        mTabHealthcare = TabIndex(R.string.v2_hd_healthcare, 5, R.drawable.tab_healthcare, R.drawable.tab_healthcare_on, fragment)

        if (Panel.isZXPanel()) {
            mTabList.add(mTabAllDevice!!)
            mTabList.add(mTabAutomation!!)
            mTabList.add(mTabHealthcare!!)
            mTabList.add(mTabCam!!)
            mTabList.add(mTabEvent!!)
        } else if (FlavorFactory.getFlavorInstance().isShowAutomationTab() == false) {
            mTabList.add(mTabSecurity!!)
            mTabList.add(mTabAllDevice!!)
            mTabList.add(mTabCam!!)
            mTabList.add(mTabEvent!!)
        } else if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel() == true) {
            val vennor_level = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(Integer.parseInt(GlobalInfo.sServicePlanLevel))
            if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
                when (vennor_level) {
                    0, 1 -> {
                        mTabList.add(mTabSecurity!!)
                        mTabList.add(mTabAllDevice!!)
                        mTabList.add(mTabEvent!!)
                    }
                    2 -> {
                        mTabList.add(mTabSecurity!!)
                        mTabList.add(mTabAllDevice!!)
                        mTabList.add(mTabCam!!)
                        mTabList.add(mTabEvent!!)
                    }
                    3 -> {
                        mTabList.add(mTabSecurity!!)
                        mTabList.add(mTabAllDevice!!)
                        mTabList.add(mTabAutomation!!)
                        mTabList.add(mTabCam!!)
                        mTabList.add(mTabEvent!!)
                    }
                }
            }
            else{
                mTabList.add(mTabSecurity!!)
                mTabList.add(mTabAllDevice!!)
                mTabList.add(mTabAutomation!!)
                mTabList.add(mTabCam!!)
                mTabList.add(mTabEvent!!)
            }
        }else{
            mTabList.add(mTabSecurity!!)
            mTabList.add(mTabAllDevice!!)
            mTabList.add(mTabAutomation!!)
            mTabList.add(mTabCam!!)
            mTabList.add(mTabEvent!!)
        }
    }

    private fun switchToStartupPage(tabLayout: TabLayout) {
        val sharedPref = activity!!.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        //"pers" firmware starts on the cam page by default
        var defaultindex = 0
        if (GlobalInfo.sFMVersion.contains("pers")) {
            defaultindex = StartupFragment.STARTUP_PAGE_CAM
        }

        val startupIndex = sharedPref.getInt(Constants.getSharedPrefKeyStartupPage() + GlobalInfo.sUserID, defaultindex)
        val security = tabLayout.getTabAt(TAB_POSITION_HOME)
        when (startupIndex) {
            StartupFragment.STARTUP_PAGE_SECURITY -> {
                if (mTabList.indexOf(mTabSecurity) == 0) {
                    val tab = tabLayout.getTabAt(TAB_POSITION_HOME)
                    tab!!.select()
                    changeTabIcons(tabLayout)
                }
            }
            StartupFragment.STARTUP_PAGE_AUTOMATION, StartupFragment.STARTUP_PAGE_AUTO_SCENE, StartupFragment.STARTUP_PAGE_AUTO_ROOM, StartupFragment.STARTUP_PAGE_AUTO_GROUP, StartupFragment.STARTUP_PAGE_AUTO_DEVICE, StartupFragment.STARTUP_PAGE_AUTO_RULE -> {
                if (mHAFragment != null) {
                    mHAFragment!!.setFromStartupFlag(true)
                }
                val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAutomation))
                tab?.select()
            }
            StartupFragment.STARTUP_PAGE_CAM -> {
                val tab = tabLayout.getTabAt(mTabList.indexOf(mTabCam))
                tab?.select()
            }
            StartupFragment.STARTUP_PAGE_EVENT -> {
                val tab = tabLayout.getTabAt(mTabList.indexOf(mTabEvent))
                tab?.select()
            }
            StartupFragment.STARTUP_PAGE_ALLDEVICDE -> {
                val tab = tabLayout.getTabAt(mTabList.indexOf( mTabAllDevice))
                tab?.select()
            }
            StartupFragment.STARTUP_PAGE_HEALTHCARE -> {
                val tab = tabLayout.getTabAt(mTabList.indexOf( mTabHealthcare))
                tab?.select()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.open_drawer) {
            mDrawerLayout!!.openDrawer(Gravity.END)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun backOnToolBarPressed(){
        val fm = this@MainFragment.activity!!.supportFragmentManager
        if (fm!!.backStackEntryCount > 0) {
            fm!!.popBackStack()
            if (mHAFragment != null) {
                mHAFragment!!.mIsVisitingInnerFragments = false
            }
            if (mMenuItemAddButton != null) {
                mMenuItemAddButton!!.isVisible = false
            }
            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }

    private fun init() {
        if (!"".equals(GlobalInfo.sFMVersion) && GlobalInfo.sFMVersion.contains("pers")) {
            updateToolbarTitle(R.string.v2_hd_all_device)
        } else {
            updateToolbarTitle(R.string.v2_hd_security)
        }
        //this listener is used to update panel status
        mPanelOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                handlePanelOnlineStatus()
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {
                if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                    handlePanelOnlineStatus()
                }
            }
        }
        //this listener is used to update unread events count
        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount
                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = " + unreadCount!!)
                val unreadint: Int
                unreadint = try {
                    Integer.parseInt(unreadCount!!)
                } catch (e: Exception) {
                    mBadge.visibility = View.INVISIBLE
                    mBadgeCount = 0
                    return
                }
                mBadgeCount = unreadint
                if (mBadgeCount > 99) {
                    mBadgeText.text = "99+"
                    mBadge.visibility = View.VISIBLE
                } else if (mBadgeCount <= 99 && unreadint > 0) {
                    mBadgeText.text = unreadCount!!.toString()
                    mBadge.visibility = View.VISIBLE
                } else
                    mBadge.visibility = View.INVISIBLE
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }
        val enableServicePlanLevel = FlavorFactory.getFlavorInstance().isEnableServicePlanLevel()
        if (enableServicePlanLevel) {
            doGetVoucherLevel()
        } else {
            createDrawer()
            createTabLayout()
            startPolling()
        }
    }

    private fun doGetVoucherLevel() {
        val command = HomePortalCommands.VOUCHER_LEVEL
        val params = JSONObject()
        val showProgressDialog = true
        sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this, showProgressDialog) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                createDrawer()
                createTabLayout()
                startPolling()
            }
        }, MainFragmentDoGetVoucherLevel2(this, showProgressDialog, command, this, showProgressDialog, command), showProgressDialog, null)
    }

    private fun createDrawer() {
        setupDrawer()
        doGetUserInfo()
        doPanelReady()
        setHasOptionsMenu(true)
    }

    private fun createTabLayout() {
        initTabList()
        setupTabLayout(mRoot)
        if (mTabAutomation!!.fragment != null) {
            mHAFragment = mTabAutomation!!.fragment as HAFragment
        }
        val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        switchToStartupPage(tabLayout)
    }

    private fun startPolling() {
        if (mPanelOnlineListener != null) {
            PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
            PanelCenter.instace.requestDataUpdate(null, this, mPanelOnlineListener!!, false)
            startPollingPanelOnlineCenterPeriodically(null)
        }
        if (mEventUreadOnlineListener != null) {
            EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
            startPollingEventUnreadCenterPeriodically(null)
        }
    }

    /**
     * Update the tab icons and the offline blocker according to the panel online status.
     */
    private fun handlePanelOnlineStatus() {
        if (PanelOnlineCenter.getInstace().isOnline()) {
            val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
            if (mCurrentTabPosition != mTabList.indexOf(mTabAllDevice))
                tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))?.setIcon(R.drawable.tab_device)
            if (mCurrentTabPosition != mTabList.indexOf(mTabAutomation))
                tabLayout.getTabAt(mTabList.indexOf(mTabAutomation))?.setIcon(R.drawable.tab_automation)
            if (mCurrentTabPosition != mTabList.indexOf(mTabCam))
                tabLayout.getTabAt(mTabList.indexOf(mTabCam))?.setIcon(R.drawable.tab_cam)
            mOfflineBlocker!!.visibility = View.GONE
            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
            if (mCurrentTabPosition == mTabList.size - 1) {
                mOfflineBlocker!!.visibility = View.GONE
            } else {
                if (mCurrentTabPosition != mTabList.indexOf(mTabAllDevice))
                    tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))?.setIcon(R.drawable.tab_device)
                if (mCurrentTabPosition != mTabList.indexOf(mTabAutomation))
                    tabLayout.getTabAt(mTabList.indexOf(mTabAutomation))?.setIcon(R.drawable.tab_automation)
                if (mCurrentTabPosition != mTabList.indexOf(mTabCam))
                    tabLayout.getTabAt(mTabList.indexOf(mTabCam))?.setIcon(R.drawable.tab_cam)
                mOfflineBlocker!!.visibility = View.VISIBLE
            }
            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        }
    }

    private fun setupDrawer() {
        mDrawerLayout = activity!!.findViewById<View>(R.id.drawer_layout) as DrawerLayout
        val navigationView = activity!!.findViewById<View>(R.id.nav_right_view) as NavigationView
        mUserAvatarImageView = navigationView.findViewById<View>(R.id.avatar_imageView) as ImageView
        mNameTextView = navigationView.findViewById<View>(R.id.name_text_view) as TextView
        mPhoneTextView = navigationView.findViewById<View>(R.id.phone_text_view) as TextView
        mEmailTextView = navigationView.findViewById<View>(R.id.email_text_view) as TextView
        val mBIOmanager = FingerprintManagerCompat.from(context!!)
        val privateGroup = navigationView.findViewById<View>(R.id.private_group) as LinearLayout
        privateGroup.visibility = View.GONE
        val privateSetting = navigationView.findViewById<View>(R.id.private_setting) as LinearLayout
        privateSetting.visibility = View.GONE
        val videoAdjustmentBlock = navigationView.findViewById<View>(R.id.video_setting) as LinearLayout
        videoAdjustmentBlock.visibility = View.GONE
        val chimeBlock = navigationView.findViewById<View>(R.id.chime_setting) as LinearLayout
        chimeBlock.visibility = View.GONE
        val userInfoBlock = navigationView.findViewById<View>(R.id.user_info) as LinearLayout
        val userInfoIcon = userInfoBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val userInfoText = userInfoBlock.findViewById<View>(R.id.text_view) as TextView
        userInfoIcon.setImageResource(R.drawable.icon_user_info)
        userInfoText.setText(R.string.v2_info_user)
        val notificationBlock = navigationView.findViewById<View>(R.id.notification_setting) as LinearLayout
        val notificationIcon = notificationBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val notificationText = notificationBlock.findViewById<View>(R.id.text_view) as TextView
        notificationIcon.setImageResource(R.drawable.icon_notification_setting)
        notificationText.setText(R.string.v2_hd_notification)
        val smartalertBlock = navigationView.findViewById<View>(R.id.smartalert_setting) as LinearLayout
        val smartalertIcon = smartalertBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val smartalertText = smartalertBlock.findViewById<View>(R.id.text_view) as TextView
        smartalertIcon.setImageResource(R.drawable.icon_geo_fance)
        smartalertText.setText(R.string.v2_hd_smart_alert)
        if (FlavorFactory.getFlavorInstance().isSupportGeofencing()) {
            smartalertBlock.visibility = View.VISIBLE
        }
        val startupBlock = navigationView.findViewById<View>(R.id.startup) as LinearLayout
        val startupIcon = startupBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val startupText = startupBlock.findViewById<View>(R.id.text_view) as TextView
        startupIcon.setImageResource(R.drawable.icon_home_setting)
        startupText.setText(R.string.v2_hd_startup_page)
        val fingerprintBlock = navigationView.findViewById<View>(R.id.fingerprint) as LinearLayout
        fingerprintBlock.visibility = View.GONE
        if (mBIOmanager.isHardwareDetected() && FlavorFactory.getFlavorInstance().isShowFingerprint()) {
            fingerprintBlock.visibility = View.VISIBLE
            val fingerprintIcon = fingerprintBlock.findViewById<View>(R.id.icon_image_view) as ImageView
            val fingerprintText = fingerprintBlock.findViewById<View>(R.id.text_view) as TextView
            fingerprintIcon.setImageResource(R.drawable.icon_fingerprint)
            fingerprintText.setText(R.string.v2_setting_fingerprint)
            fingerprintBlock.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    //the user has registered or not
                    val sharedPref = activity!!.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID,
                            Context.MODE_PRIVATE)
                    val getFingerprintBindingUser = sharedPref.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "")
                    val getLastLoginUser = sharedPref.getString(Constants.getSharedPrefKeyLastLoginUserName(), "")
                    if (mBIOmanager.hasEnrolledFingerprints()) {
                        if (getFingerprintBindingUser != getLastLoginUser && getFingerprintBindingUser != "")
                            showWarningDialog(getString(R.string.v2_mg_bio_info_linked))
                        else {
                            startNewActivity(false, FingerprintActivity.newIntent(context))
                        }
                    } else {
                        showWarningDialog(getString(R.string.v2_mg_bio_info_not_registered))
                    }
                }
            })
        }
        if (FlavorFactory.getFlavorInstance().isShowServiceAndPayment()) {
            val serviceBlock = navigationView.findViewById<View>(R.id.service) as LinearLayout
            serviceBlock.visibility = View.VISIBLE
            val serviceIcon = serviceBlock.findViewById<View>(R.id.icon_image_view) as ImageView
            val serviceText = serviceBlock.findViewById<View>(R.id.text_view) as TextView
            serviceIcon.setImageResource(R.drawable.icon_service_payment)
            serviceText.setText(R.string.v2_hd_service_payment)
            serviceBlock.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    startNewActivity(false, ServicePaymentActivity.newIntent(context))
                }
            })
        }
        val aboutBlock = navigationView.findViewById<View>(R.id.about) as LinearLayout
        val aboutIcon = aboutBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val aboutText = aboutBlock.findViewById<View>(R.id.text_view) as TextView
        aboutIcon.setImageResource(R.drawable.icon_about)
        aboutText.setText(R.string.v2_about)
        val logoutBlock = navigationView.findViewById<View>(R.id.logout) as LinearLayout
        val logoutIcon = logoutBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val logoutText = logoutBlock.findViewById<View>(R.id.text_view) as TextView
        logoutIcon.setImageResource(R.drawable.icon_logout)
        logoutText.setText(R.string.v2_logout)

        //panel management
        if (FlavorFactory.getFlavorInstance().isShowPanelManagement()) {
            val panelManagementBlock = navigationView.findViewById<View>(R.id.panel_management) as LinearLayout
            panelManagementBlock.visibility = View.VISIBLE
            val panelManagementIcon = panelManagementBlock.findViewById<View>(R.id.icon_image_view) as ImageView
            val panelManagementText = panelManagementBlock.findViewById<View>(R.id.text_view) as TextView
            panelManagementIcon.setImageResource(R.drawable.icon_panel_list)
            panelManagementText.text = activity!!.resources.getString(R.string.v2_hd_panel_mgt)
            panelManagementBlock.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    startNewActivity(false, PanelManagementActivity.newIntent(context))
                }
            })
        }

        userInfoBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startNewActivity(false, UserInfoActivity.newIntent(context))
            }
        })
        notificationBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startNewActivity(false, NotificationActivity.newIntent(context))
            }
        })
        smartalertBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startNewActivity(false, SmartAlertActivity.newIntent(context))
            }
        })

        //If the user is master user, he can see those setting blocks.
        if (GlobalInfo.sIsMasterUser == true) {
            val codeBlock = navigationView.findViewById<View>(R.id.code) as LinearLayout
            codeBlock.visibility = if (FlavorFactory.getFlavorInstance().isShowCode()) View.VISIBLE else View.GONE
            val codeIcon = codeBlock.findViewById<View>(R.id.icon_image_view) as ImageView
            val codeText = codeBlock.findViewById<View>(R.id.text_view) as TextView
            codeIcon.setImageResource(R.drawable.icon_pincode_setting)
            codeText.setText(R.string.v2_panel_code)
            val bypassBlock = navigationView.findViewById<View>(R.id.device_bypass) as LinearLayout
            val drawEntrance = if (FlavorFactory.getFlavorInstance().isShowDeviceBypass()) View.VISIBLE else View.GONE
            bypassBlock.visibility = drawEntrance
            val bypassIcon = bypassBlock.findViewById<View>(R.id.icon_image_view) as ImageView
            val bypassText = bypassBlock.findViewById<View>(R.id.text_view) as TextView
            bypassIcon.setImageResource(R.drawable.icon_bypass_setting)
            bypassText.setText(R.string.v2_setting_device_bypass)
            codeBlock.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val command = HomePortalCommands.PANEL_MODE
                    val params = JSONObject()
                    sendRESTCommand(command, GlobalInfo.sToken, params, PanelModeResponseListener(this@MainFragment, SETTING_CODE_BLOCK), PanelModeErrorListener(this@MainFragment, SETTING_CODE_BLOCK, command), true, null)
                }
            })
            bypassBlock.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val command = HomePortalCommands.PANEL_MODE
                    val params = JSONObject()
                    sendRESTCommand(command, GlobalInfo.sToken, params, PanelModeResponseListener(this@MainFragment, SETTING_BY_PASS_BLOCK), PanelModeErrorListener(this@MainFragment, SETTING_BY_PASS_BLOCK, command), true, null)
                }
            })
        }
        startupBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = StartupActivity.newIntent(context)
                startNewActivity(false, intent)
            }
        })
        aboutBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startNewActivity(false, AboutActivity.newIntent(context))
            }
        })
        logoutBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //if current page is the events page, then call read all
                if (mCurrentTabPosition == mTabList.indexOf(mTabEvent))
                    doEventReadAll()
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })
        val logoutImg = navigationView!!.findViewById<View>(R.id.logout_img) as ImageView
        logoutImg!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //if current page is the events page, then call read all
                if (mCurrentTabPosition == mTabList.indexOf(mTabEvent))
                    doEventReadAll()
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })
    }

    open fun isShowHAInnerFragments(): Boolean {
        if (mCurrentTabPosition != mTabList.indexOf(mTabAutomation) || mHAFragment == null || !mHAFragment!!.mIsVisitingInnerFragments) {
            return false
        }
        return true
    }

    private fun changeTabIcons(tabLayout: TabLayout) {
        if (mTabList.contains(mTabSecurity)) {
            if (tabLayout.getSelectedTabPosition() == mTabList.indexOf(mTabSecurity)) {
                tabLayout.getTabAt(mTabList.indexOf(mTabSecurity))!!.setIcon(R.drawable.tab_security_on)
            } else
                tabLayout.getTabAt(mTabList.indexOf(mTabSecurity))!!.setIcon(R.drawable.tab_security)
        }
        if (tabLayout.getSelectedTabPosition() == mTabList.indexOf(mTabAllDevice)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))!!.setIcon(R.drawable.tab_device_on)
        } else
            tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))?.setIcon(R.drawable.tab_device)
        if (tabLayout.getSelectedTabPosition() == mTabList.indexOf(mTabAutomation)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabAutomation))!!.setIcon(R.drawable.tab_automation_on)
        } else
            tabLayout.getTabAt(mTabList.indexOf( mTabAutomation))?.setIcon(R.drawable.tab_automation)
        if (tabLayout.getSelectedTabPosition() == mTabList.indexOf(mTabCam)) {
            tabLayout.getTabAt(mTabList.indexOf( mTabCam))!!.setIcon(R.drawable.tab_cam_on)
        } else
            tabLayout.getTabAt(mTabList.indexOf(mTabCam))?.setIcon(R.drawable.tab_cam)
        if (tabLayout.getSelectedTabPosition() == mTabList.indexOf(mTabEvent)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabEvent))!!.setIcon(R.drawable.tab_event_on)
        } else
            tabLayout.getTabAt(mTabList.indexOf(mTabEvent))!!.setIcon(R.drawable.tab_event)
        if (tabLayout.getSelectedTabPosition() == mTabList.indexOf(mTabHealthcare)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabHealthcare))!!.setIcon(R.drawable.tab_healthcare_on)
        } else
            tabLayout.getTabAt(mTabList.indexOf( mTabHealthcare))?.setIcon(R.drawable.tab_healthcare)
    }

    private fun setupTabLayout(v: View) {
        val tabLayout = v!!.findViewById<TabLayout>(R.id.tabs)
        mBadge = v.findViewById(R.id.badge)
        mBadgeText = v.findViewById(R.id.badge_textview)
        if (FlavorFactory.getFlavorInstance().isShowTabText()) {
            //add tab, with text
            for (i in mTabList.indices)
                tabLayout!!.addTab(tabLayout.newTab().setIcon(mTabList[i].icon)!!.setText(mTabList[i].title))
        } else {
            //add tab, without text
            for (i in mTabList.indices)
                tabLayout!!.addTab(tabLayout.newTab().setIcon(mTabList[i].icon))
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (!PanelOnlineCenter.getInstace().isOnline()) {
                    //@TODO: delete hardcode, find a way to decide this is the event fragment (last tab position)
                    if (tabLayout.getSelectedTabPosition() == mTabList.size - 1) {
                        mOfflineBlocker.visibility = View.GONE
                    } else {
                        mOfflineBlocker.visibility = View.VISIBLE
                    }
                }
                if (mCurrentTabPosition == mTabList.size - 1) {
                    doEventReadAll()
                }
                mCurrentTabPosition = tab.getPosition()
                changeTabIcons(tabLayout)

                if (tab.getPosition() == mTabList.indexOf(mTabSecurity)) {
                    updateToolbarTitle(R.string.v2_hd_security)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    val fm = fragmentManager

                    val frags = fm.fragments
                    val unwantedFrags = ArrayList<Fragment>()
                    for (f in frags) {
                        if (f is MainFragment)
                            continue
                        if (f != null)
                            unwantedFrags.add(f)
                    }
                    for (f in unwantedFrags) {
                        fm.beginTransaction().remove(f).commit()
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer,mTabSecurity!!.fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.getPosition() == mTabList.indexOf(mTabAllDevice)) {
                    updateToolbarTitle(R.string.v2_hd_all_device)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    val fm = fragmentManager

                    val frags = fm.fragments
                    val unwantedFrags = ArrayList<Fragment>()
                    for (f in frags) {
                        if (f is MainFragment)
                            continue
                        if (f != null)
                            unwantedFrags.add(f)
                    }
                    for (f in unwantedFrags) {
                        fm.beginTransaction().remove(f).commit()
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer,mTabAllDevice!!.fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.getPosition() == mTabList.indexOf(mTabAutomation)) {
                    if (mHAFragment == null) {
                        mHAFragment = HAFragment.newInstance()
                    }

                    mHAFragment!!.mRoomMenuItem = mMenuItemAddButton
                    updateToolbarTitle(R.string.v2_hd_automation)

                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    val fm = fragmentManager

                    val frags = fm.fragments
                    val unwantedFrags = ArrayList<Fragment>()
                    for (f in frags) {
                        if (f is MainFragment)
                            continue
                        if (f != null)
                            unwantedFrags.add(f)
                    }
                    for (f in unwantedFrags) {
                        fm.beginTransaction().remove(f).commit()
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer, mHAFragment).commit()
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.getPosition() == mTabList.indexOf(mTabCam)) {
                    updateToolbarTitle(R.string.v2_hd_cam)

                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = true
                    }
                    val fm = fragmentManager

                    val frags = fm.fragments
                    val unwantedFrags = ArrayList<Fragment>()
                    for (f in frags) {
                        if (f is MainFragment)
                            continue
                        if (f != null)
                            unwantedFrags.add(f)
                    }
                    for (f in unwantedFrags) {
                        fm.beginTransaction().remove(f).commit()
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer,mTabCam!!.fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.getPosition() == mTabList.indexOf(mTabEvent)) {
                    updateToolbarTitle(R.string.v2_hd_event)

                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    val fm = fragmentManager

                    val frags = fm.fragments
                    val unwantedFrags = ArrayList<Fragment>()
                    for (f in frags) {
                        if (f is MainFragment)
                            continue
                        if (f != null)
                            unwantedFrags.add(f)
                    }
                    for (f in unwantedFrags) {
                        fm.beginTransaction().remove(f).commit()
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer,mTabEvent!!.fragment).commit()
                    mHAFragment = null
                    stopPollingEventUnreadCenterPeriodically()
                    mBadge.visibility = View.INVISIBLE
                }
                else if (tab.getPosition() == mTabList.indexOf(mTabHealthcare)) {
                    updateToolbarTitle(R.string.v2_hd_healthcare)

                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    val fm = fragmentManager

                    val frags = fm.fragments
                    val unwantedFrags = ArrayList<Fragment>()
                    for (f in frags) {
                        if (f is MainFragment)
                            continue
                        if (f != null)
                            unwantedFrags.add(f)
                    }
                    for (f in unwantedFrags) {
                        fm.beginTransaction().remove(f).commit()
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer,mTabHealthcare!!.fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        var fragment : CommandFragment?

       //add first default page
        val fm = fragmentManager
        if (GlobalInfo.sFMVersion.startsWith(Z1_FW_PREFIX) && !GlobalInfo.sFMVersion.contains("pers")) {
            fragment = Z1HomeFragment.newInstance()
            LogUtils.i("climax.4secure","[MainFragment] Z1 FOUND: version = " + GlobalInfo.sFMVersion)
        }else if (Panel.isZXPanel() ) {
            val sharedPref = activity!!.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
            val startupIndex = sharedPref.getInt(Constants.getSharedPrefKeyStartupPage() + GlobalInfo.sUserID, StartupFragment.STARTUP_PAGE_ALLDEVICDE)
            when (startupIndex) {
                StartupFragment.STARTUP_PAGE_HEALTHCARE->{
                    fragment = HealthCareFragment.newInstance()
                }
                else->{
                    fragment = AllDevicesFragment.newInstance()
                }
            }
        }
        else {
            fragment = HomeFragment.newInstance()
        }

        fm.beginTransaction().add(R.id.fragmentContainer,fragment).commit()
    }

    private fun updateToolbarTitle(titleResID: Int) {
        val parentActivity = activity as AppCompatActivity
        if (parentActivity.supportActionBar != null) {
            val title = if (FlavorFactory.getFlavorInstance().isShowToolbarTitle()) getString(titleResID) else ""
            parentActivity.supportActionBar!!.setTitle(title)
        }
    }

    private fun doEventReadAll() {
        val params = JSONObject()
        try {
            params.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken, params, EventReadAllResponseListener(this, false), EventReadAllErrorListener(this, false), false, null)
    }

    private fun doGetUserInfo() {
        val params = JSONObject()

        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken, params, UserInfoResponseListener(this, false), UserInfoErrorListener(this, false), false, null)
    }

    private fun doPanelReady() {
        val params = JSONObject()

        if (FlavorFactory.getFlavorInstance().isReplaceIPtoDomain())
            params.put("reset_stun", "2")

        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken, params, PanelReadyResponseListener(this, false), PanelReadyErrorListener(this, false), false, null)
    }

    private fun updateUserInfoViews() {
        mNameTextView.text = GlobalInfo.sUserID
        mPhoneTextView!!.text = GlobalInfo.sUserInfo!!.mMobilePhone
        mEmailTextView!!.text = GlobalInfo.sUserInfo!!.mMailAddress
    }

    private fun showWarningDialog(message: String) {
        val builder = AlertDialog.Builder(context!!)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)
        builder.setView(dialogView)
        val buttonOK = dialogView.findViewById<View>(R.id.ok_button) as Button
        val textMessage = dialogView.findViewById<View>(R.id.text2) as TextView
        textMessage.text = message
        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(false)
        buttonOK.setOnClickListener { alertDialog.dismiss() }
        mDialogs!!.add(alertDialog)
        alertDialog.show()
    }

    /**
     *
     * @param password      enter password,maybe is remembered password
     * @param executeIntent set intent which happened after confirming password is correct.
     */
    private fun confirmPassword(password: String, executeIntent: Intent) {
        val passcodeType = if (FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) 0 else 2

        val codeDialogManager = CodeDialogManager(this
                , password
                , passcodeType
                , FlavorFactory.getFlavorInstance().pinCodeCheckType()
                , object : CodeDialogManager.OnConfirmPasswordListener {
            override fun onSuccess() {
                startNewActivity(false, executeIntent)
            }

            override fun onFailure(message: String) {
                UIHelper.showToast(message)

            }
        })

        val confirmPasswordDialog = codeDialogManager.getDialog()

        mDialogs!!.add(confirmPasswordDialog)
        confirmPasswordDialog.show()
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    private class PanelModeResponseListener internal constructor(val fragment: MainFragment, val from: Int) : VolleyResponseListener(fragment, true) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            if (result) {
                if (responseJsonObject.has("data")) {
                    val modes = responseJsonObject.getJSONArray("data")
                    var isAllDisarm = true
                    for (i in 0 until modes.length()) {
                        val panelMode = modes.getJSONObject(i)
                        if (panelMode.getString("mode") == "arm" || panelMode.getString("mode") == "home") {
                            isAllDisarm = false
                            break
                        }
                    }
                    if (isAllDisarm) {
                        val sharedPref = fragment.activity!!.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                        val isUserRemembered = sharedPref.getBoolean(Constants.getSharedPrefKeyRememberUserCheckboxState(), false)
                        val password = sharedPref.getString(Constants.getSharedPrefKeyPassword(), "")
                        if (from == fragment.SETTING_CODE_BLOCK) {
                            if (!isUserRemembered && !FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
                                //If the password is not remembered, jump to Code activity directly.
                                fragment.startNewActivity(false, CodeActivity.newIntent(fragment.context))
                            } else {
                                //If the password is remembered, input password before jump to Code activity.
                                fragment.confirmPassword(password, CodeActivity.newIntent(fragment.context))
                            }
                        } else if (from == fragment.SETTING_BY_PASS_BLOCK) {
                            if (!isUserRemembered && !FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
                                //If the password is not remembered, jump to Bypass activity directly.
                                fragment.startNewActivity(false, ByPassActivity.newIntent(fragment.context))
                            } else {
                                //If the password is remembered, input password before jump to Bypass activity.
                                fragment.confirmPassword(password, ByPassActivity.newIntent(fragment.context))
                            }
                        }
                    } else {
                        if (!isAllDisarm) {
                            showWarningDialog()
                        }
                    }
                }
            }
        }

        private fun showWarningDialog() {
            val builder = AlertDialog.Builder(fragment.context!!)
            builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed)
            builder.setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss() }
            val alertDialog = builder.create()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)
            fragment.mDialogs!!.add(alertDialog)
            alertDialog.show()
        }
    }

    private class PanelModeErrorListener internal constructor(val fragment: MainFragment, val from: Int, command: String) : VolleyErrorListener(fragment, true, command) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    override fun onBackKeyPressed() {

        if(GlobalInfo.sArmLoading == false) {
            val parentActivity = activity as SingleFragmentActivity
            if (!parentActivity.isFinishing) {
                if (parentActivity.mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    parentActivity.mDrawerLayout.closeDrawer(Gravity.END)
                } else {
                    val isInHAFragment = isShowHAInnerFragments()
                    if (!isInHAFragment) {
                        // ask before quitting the app
                        val builder = AlertDialog.Builder(parentActivity)
                        builder.setTitle("")
                        builder.setMessage(R.string.v2_mg_confirm_quit)
                        val quitListener = DialogInterface.OnClickListener { _, _ -> parentActivity.finish() }
                        builder.setPositiveButton(R.string.v2_yes, quitListener)
                        val mAlertDialog = builder.create()
                        parentActivity.mDialogs.add(mAlertDialog)
                        mAlertDialog.show()
                    } else {
                        backOnToolBarPressed()
                    }
                }
            }
        }
    }

    private class EventReadAllResponseListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }

    }

    private class EventReadAllErrorListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.EVENT_READ_ALL) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class UserInfoResponseListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val mainFragment = referencedFragment as MainFragment
            if (result) {
                //updateUserBar Info
                var avatarURL = ""
                try {
                    val dataJsonObject = responseJsonObject.getJSONObject("data")
                    var dateformat = 0
                    if (dataJsonObject.has("date_format")) {
                        dateformat = dataJsonObject.getInt("date_format")
                    }
                    GlobalInfo.sUserInfo = UserInfo(dataJsonObject.getString("id"),
                            dataJsonObject.getString("dealer_id"),
                            dataJsonObject.getString("mail_address"),
                            dataJsonObject.getString("mobile_phone"),
                            dataJsonObject.getString("first_name") + " " + dataJsonObject.getString("last_name"),
                            dateformat)

                    avatarURL = dataJsonObject.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                mainFragment.updateUserInfoViews()

                Picasso.with(mainFragment.context).load(avatarURL.ifEmpty { null }).placeholder(R.drawable.icon_group_no_pic).error(R.drawable.icon_group_no_pic).transform(CircleTransform()).resize(60, 60).into(mainFragment.mUserAvatarImageView)

            }
        }

    }

    private class UserInfoErrorListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.USER_INFO) {


        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }

    }

    private class PanelReadyResponseListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyErrorListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.PANEL_READY) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }
}
