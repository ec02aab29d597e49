/*
 * Hosts the app's main screen: a five-tab bar whose selection swaps a child fragment into the
 * shared container, a right-hand drawer of settings and logout entries, and an unread-events
 * badge. Setup runs in onCreateView: inflate the layout, build the tabs and drawer, send the
 * user-info and panel-ready requests, and start polling the panel online status and unread-event
 * count. Polling results feed handlePanelOnlineStatus and the badge, and the offline blocker
 * covers every tab except events. When a paired BRPD record exists for the user, the fragment also
 * binds BluetoothLeService and reacts to its GATT broadcasts. The Bluetooth binding and receiver
 * are released in onDestroy.
 */
package com.garlenex.fourSecure.mainfragment

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.drawerMenu.brpd.SampleGattAttributes
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.healthcareTab.HealthCareFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * Main-screen fragment for this flavour; mCurrentTabPosition, the tab constants and the cached HA
 * fragment are shared by the tab listener, the online-status handler and the back-key logic.
 */
class GXMainFragment : MainFragment() {

    /**
     * Position of the last tab whose onTabSelected ran. The tab listener changes it only after it
     * has used the old value to decide whether to mark events as read.
     */
    private var mCurrentTabPosition: Int = 0
    private var mMenuItemAddButton: MenuItem? = null

    /**
     * These positions match the order in which setupTabLayout adds the icons: 0 device, 1
     * automation, 2 healthcare, 3 cam, 4 event.
     */
    private var TAB_POSTION_ALLDEVICE = 0
    private val TAB_POSITION_HA = 1
    private val TAB_POSITION_HEALTHCARE = 2
    private val TAB_POSITION_CAMS = 3
    private val TAB_POSITION_EVENTS = 4

    private lateinit var mRoot: View
    private lateinit var mOfflineBlocker: View

    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mEmailTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mNameTextView: TextView
    private lateinit var mUserAvatarImageView: ImageView

    /**
     * Badge view over the events tab. It is shown or hidden by the unread-count listener and
     * hidden while the events tab is open.
     */
    private lateinit var mBadge: View
    private lateinit var mBadgeText: TextView
    /**
     * Last parsed unread-event count. It is 0 when the server value is not an integer.
     */
    private var mBadgeCount = 0

    /**
     * The only child fragment kept across tab switches. It is reused by the HA tab and set to null
     * when any other tab is shown, so the next HA selection builds a new one.
     */
    private var mHAFragment: HAFragment? = null

    private val Z1_FW_PREFIX = "Z1 "

    /**
     * Selected-tab indicator height. handlePanelOnlineStatus briefly sets it to 0 and then back to
     * this value.
     */
    private val TAB_INDICATOR_HEIGHT = 5

    var mCheckPassword: EditText? = null

    private var mBluetoothLeService: BluetoothLeService? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * One inner list per discovered GATT service, in discovery order, holding that service's
     * characteristics. It is rebuilt from empty on each discovery.
     */
    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()
    /**
     * Set only in connectBoundBRPD, just before the service bind and receiver registration. A
     * non-null value is therefore the signal onDestroy uses to undo both.
     */
    private var mBlueDevice: BluetoothDevice? = null
    private val PERMISSION_REQUEST_COARSE_LOCATION = 1

    /**
     * Map keys for the name and UUID entries that displayGattServices builds for each service and
     * characteristic.
     */
    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"

    val SHARED_PREFERENCES = "brpdsharedpreferences"
    val SAVEUSERINFO = "save_user_id"

    /**
     * Bound-service callback for BluetoothLeService. mBlueDevice is already set when bindService
     * is called, so the connect call has an address to use.
     */
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // Keeps the service handle, which the receiver later needs to read the discovered
            // services.
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).getService()
            // To connect to serial device on BLE
            if (mBluetoothLeService!!.initialize()) {
                // The connection is attempted only when the service's initialize reports success.
                // If it fails, nothing further happens until a new bind.
                mBluetoothLeService!!.connect(mBlueDevice!!.address)
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Clears the handle so later code does not talk to a disconnected service.
            mBluetoothLeService = null
        }
    }

    /**
     * Handles the GATT broadcasts selected by makeGattUpdateIntentFilter: a disconnect starts
     * bonding with the paired device, and service discovery triggers characteristic scanning.
     */
    private val mGattUpdateReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (BluetoothLeService.ACTION_GATT_CONNECTED == action) {
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED == action) {

                // On disconnect, bonding with the paired device is requested.
                mBlueDevice!!.createBond()
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED == action) {
                // Discovery results come from the bound service, so this branch needs
                // mBluetoothLeService to be connected.
                displayGattServices(mBluetoothLeService!!.supportedGattServices)
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE == action) {
            }
        }
    }

    /**
     * Walks every service and its characteristics, rebuilds mGattCharacteristics, and enables
     * notifications on the one characteristic whose UUID equals the literal below. A null list
     * returns at once and leaves the previous mGattCharacteristics as it was.
     */
    private fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        if (gattServices == null) return
        val unknownServiceString = resources.getString(R.string.v2_unknown_service)
        val unknownCharaString = resources.getString(R.string.v2_unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>>()
        // Replaced rather than cleared, so a second discovery does not add to the lists from the
        // first one.
        mGattCharacteristics = ArrayList()

        // Loops through available GATT Services.
        for (gattService in gattServices) {
            val currentServiceData = HashMap<String, String>()
            var uuid = gattService.uuid.toString()
            // The display name comes from SampleGattAttributes, with the localized unknown-service
            // text as the fallback for UUIDs it does not know.
            currentServiceData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownServiceString)
            currentServiceData[LIST_UUID] = uuid
            gattServiceData.add(currentServiceData)

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()
            val gattCharacteristics = gattService.characteristics
            val charas = ArrayList<BluetoothGattCharacteristic>()

            // Loops through available Characteristics.
            for (gattCharacteristic in gattCharacteristics) {
                charas.add(gattCharacteristic)
                val currentCharaData = HashMap<String, String>()
                // uuid is reused for each characteristic, so after this line it no longer holds
                // the service UUID.
                uuid = gattCharacteristic.uuid.toString()
                currentCharaData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownCharaString)
                currentCharaData[LIST_UUID] = uuid
                gattCharacteristicGroupData.add(currentCharaData)
                // Exact string comparison on the lowercase textual UUID, which is the form
                // UUID.toString produces.
                if (uuid == "0000fff2-0000-1000-8000-00805f9b34fb") {
                    mBluetoothLeService!!.setCharacteristicNotification(gattCharacteristic, true)
                }
            }
            // Added after the inner loop, so each service gets one entry even when it has no
            // characteristics.
            mGattCharacteristics.add(charas)
            gattCharacteristicData.add(gattCharacteristicGroupData)
        }
    }

    /**
     * Only these four service actions reach mGattUpdateReceiver.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED)
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE)
        return intentFilter
    }

    /**
     * Looks up the BRPD bound to the logged-in user and, if there is one, resolves it as a remote
     * device, binds BluetoothLeService and registers the GATT receiver. It returns early, with
     * nothing bound and mBlueDevice still null, when there is no bind record or no Bluetooth
     * manager or adapter.
     */
    private fun connectBoundBRPD() {
        val bind = BRPDDatabaseHandler(context!!).getBindByUserID(GlobalInfo.sUserID) ?: return
        val bluetoothManager = activity!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        mBluetoothAdapter = bluetoothManager?.adapter ?: return
        // The stored MAC string becomes a BluetoothDevice, and the service connection later
        // connects to it.
        mBlueDevice = mBluetoothAdapter!!.getRemoteDevice(bind.mac)
        // BIND_AUTO_CREATE starts the service if needed, so onServiceConnected follows
        // asynchronously.
        activity!!.bindService(Intent(context, BluetoothLeService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
        // Registered with the service's permission string, so only broadcasters holding that
        // permission are delivered here.
        activity!!.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.PERMISSION_GATT_UPDATE, null)
    }

    /**
     * Unbinds and unregisters only when connectBoundBRPD got far enough to set mBlueDevice,
     * because both steps follow that assignment.
     */
    override fun onDestroy() {
        if (mBlueDevice != null) {
            activity?.unbindService(mServiceConnection)
            activity?.unregisterReceiver(mGattUpdateReceiver)
        }
        super.onDestroy()
    }

    /**
     * The order matters: mRoot must exist before init builds the tabs from it, and mHAFragment
     * must be created before switchToStartupPage so that the startup flag is set on the same
     * instance the HA tab branch reuses.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater!!.inflate(R.layout.fragment_main, container, false)
        mOfflineBlocker = mRoot.findViewById<View>(R.id.offline_blocker)
        val tabs = mRoot.findViewById<TabLayout>(R.id.tabs)
        tabs.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        // Registers this fragment so onTokenExpired is called when the session token lapses.
        CommandFragment.addUniqueTokenExpirationListener(this)
        // init uses mRoot, and it also needs activity views for the drawer.
        init()
        connectBoundBRPD()
        mHAFragment = HAFragment.newInstance()
        // Selects the user's saved start tab, which fires the tab listener and swaps in that tab's
        // fragment.
        switchToStartupPage(tabs)

        WebsocketReceiver.getInstance().init()
        return mRoot
    }

    /**
     * Reads the saved start page for the current user and selects the matching tab. The six
     * automation sub-pages all open the HA tab with the startup flag set on the HA fragment.
     */
    private fun switchToStartupPage(tabs: TabLayout) {
        val pref = activity!!.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

        // The key is the startup-page key with the user ID appended, so each user keeps a separate
        // choice; with no saved value, the all-devices page is used.
        val startupPageValue = pref.getInt(Constants.getSharedPrefKeyStartupPage() + GlobalInfo.sUserID, StartupFragment.STARTUP_PAGE_ALLDEVICDE)
        when (startupPageValue) {
            StartupFragment.STARTUP_PAGE_CAM -> {
                val tab = tabs.getTabAt(TAB_POSITION_CAMS)!!
                tab.select()
            }
            StartupFragment.STARTUP_PAGE_AUTOMATION, StartupFragment.STARTUP_PAGE_AUTO_SCENE, StartupFragment.STARTUP_PAGE_AUTO_ROOM, StartupFragment.STARTUP_PAGE_AUTO_GROUP, StartupFragment.STARTUP_PAGE_AUTO_DEVICE, StartupFragment.STARTUP_PAGE_AUTO_RULE -> {
                if (mHAFragment != null) {
                    mHAFragment!!.setFromStartupFlag(true)
                }
                val tab = tabs.getTabAt(TAB_POSITION_HA)!!
                tab.select()
            }
            StartupFragment.STARTUP_PAGE_EVENT -> {
                val tab = tabs.getTabAt(TAB_POSITION_EVENTS)!!
                tab.select()
            }
            StartupFragment.STARTUP_PAGE_ALLDEVICDE -> {
                // Tab 0 is selected by TabLayout when the first tab is added, before the listener
                // exists. Selecting it again counts as a reselection, and onTabReselected does
                // nothing, so the icons are refreshed here by hand.
                val tab = tabs.getTabAt(TAB_POSTION_ALLDEVICE)!!
                tab.select()
                changeTabIcons(tabs)
            }
            StartupFragment.STARTUP_PAGE_HEALTHCARE -> {
                val tab = tabs.getTabAt(TAB_POSITION_HEALTHCARE)!!
                tab.select()
            }
        }
    }

    /**
     * Keeps the add-button menu item so that the tab listener can show it on the cam tab and hide
     * it everywhere else.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The open_drawer item opens the drawer anchored at the END edge, which is the one
            // setupDrawer fills.
            item.itemId == R.id.open_drawer -> {
                mDrawerLayout.openDrawer(GravityCompat.END)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Leaves an HA inner page: pops one back-stack entry, clears the HA inner-page flag, hides the
     * add button and restores the automation title. With an empty back stack it does nothing.
     */
    private fun backOnToolBarPressed() {
        val fm = activity!!.supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            mHAFragment?.mIsVisitingInnerFragments = false
            mMenuItemAddButton?.isVisible = false
            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }

    /**
     * Builds the tabs, title and drawer, sends the user-info and panel-ready requests, then sets
     * up and starts the two polling listeners. setupTabLayout must run before the listeners,
     * because their callbacks use mBadge and the tab views it looks up.
     */
    private fun init() {
        setupTabLayout(mRoot)
        updateToolbarTitle(R.string.v2_hd_all_device)
        setupDrawer()
        doGetUserInfo()
        doPanelReady()
        setHasOptionsMenu(true)

        mPanelOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {
                handlePanelOnlineStatus()
            }

            override fun onDataUpdatedSuccessfulForControl() {
                TODO("not implemented")
            }

            // On a failed panel-status update, the tab state is re-evaluated only when the
            // base_url resource contains "v2". Otherwise the screen keeps its current state.
            override fun onDataUpdatedFailed() {
                if (UIHelper.getResString(R.string.base_url).contains("v2"))
                    handlePanelOnlineStatus()
            }
        }
        // Turns the unread-event count, which is held as a string, into the badge. A value that
        // does not parse hides the badge; for example 150 shows "99+", 5 shows "5", and 0 hides
        // it.
        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount
                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = " + unreadCount!!)
                val unreadint: Int
                try {
                    unreadint = Integer.parseInt(unreadCount)
                } catch (e: Exception) {
                    mBadge.visibility = View.INVISIBLE
                    mBadgeCount = 0
                    return
                }

                mBadgeCount = unreadint
                when {
                    mBadgeCount > 99 -> {
                        mBadgeText.text = "99+"
                        mBadge.visibility = View.VISIBLE
                    }
                    mBadgeCount <= 99 && mBadgeCount > 0 -> {
                        // The original string is shown, not the parsed number, since it has
                        // already parsed to a value between 1 and 99.
                        mBadgeText.text = unreadCount
                        mBadge.visibility = View.VISIBLE
                    }
                    else -> mBadge.visibility = View.INVISIBLE
                }
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        //start polling panel online status for the panel
        if (mPanelOnlineListener != null) {
            // Asks for an immediate panel-status update, then starts periodic polling so that
            // handlePanelOnlineStatus keeps running.
            PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
            startPollingPanelOnlineCenterPeriodically(null)
        }

        if (mEventUreadOnlineListener != null) {
            // Same pattern for the unread count. The tab listener later stops this polling on the
            // events tab and restarts it on the other tabs.
            EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
            startPollingEventUnreadCenterPeriodically(null)
        }
    }

    /**
     * Applies the polled online status. Online hides the blocker. Offline shows the blocker unless
     * the events tab is current, since events stay readable without the panel. In both cases the
     * icons of the tabs that are not current are reset to their plain images, and the indicator
     * height ends at TAB_INDICATOR_HEIGHT.
     */
    private fun handlePanelOnlineStatus() {
        if (PanelOnlineCenter.getInstace().isOnline) {
            val tabs = mRoot.findViewById<TabLayout>(R.id.tabs)
            if (mCurrentTabPosition != TAB_POSTION_ALLDEVICE) {
                val tab = tabs.getTabAt(TAB_POSTION_ALLDEVICE)!!
                tab.setIcon(R.drawable.tab_device)
            }
            if (mCurrentTabPosition != TAB_POSITION_HA) {
                val tab = tabs.getTabAt(TAB_POSITION_HA)!!
                tab.setIcon(R.drawable.tab_automation)
            }
            if (mCurrentTabPosition != TAB_POSITION_HEALTHCARE) {
                val tab = tabs.getTabAt(TAB_POSITION_HEALTHCARE)!!
                tab.setIcon(R.drawable.tab_healthcare)
            }
            if (mCurrentTabPosition != TAB_POSITION_CAMS) {
                val tab = tabs.getTabAt(TAB_POSITION_CAMS)!!
                tab.setIcon(R.drawable.tab_cam)
            }
            mOfflineBlocker.visibility = View.GONE
            tabs.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            val tabs = mRoot.findViewById<TabLayout>(R.id.tabs)
            tabs.setSelectedTabIndicatorHeight(0)
            if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                mOfflineBlocker.visibility = View.GONE
            } else {
                if (mCurrentTabPosition != TAB_POSTION_ALLDEVICE) {
                    val tab = tabs.getTabAt(TAB_POSTION_ALLDEVICE)!!
                    tab.setIcon(R.drawable.tab_device)
                }
                if (mCurrentTabPosition != TAB_POSITION_HA) {
                    val tab = tabs.getTabAt(TAB_POSITION_HA)!!
                    tab.setIcon(R.drawable.tab_automation)
                }
                if (mCurrentTabPosition != TAB_POSITION_HEALTHCARE) {
                    val tab = tabs.getTabAt(TAB_POSITION_HEALTHCARE)!!
                    tab.setIcon(R.drawable.tab_healthcare)
                }
                if (mCurrentTabPosition != TAB_POSITION_CAMS) {
                    val tab = tabs.getTabAt(TAB_POSITION_CAMS)!!
                    tab.setIcon(R.drawable.tab_cam)
                }
                mOfflineBlocker.visibility = View.VISIBLE
            }
            tabs.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        }
    }

    /**
     * Binds the right-hand NavigationView: stores the profile views for updateUserInfoViews, gives
     * each row its icon and text, shows or hides rows by flavour and role, and attaches click
     * handlers that open the related activities or log out.
     */
    private fun setupDrawer() {
        mDrawerLayout = activity!!.findViewById<DrawerLayout>(R.id.drawer_layout)
        val rightView = activity!!.findViewById<NavigationView>(R.id.nav_right_view)

        mUserAvatarImageView = rightView.findViewById(R.id.avatar_imageView)
        mNameTextView = rightView.findViewById(R.id.name_text_view)
        mPhoneTextView = rightView.findViewById(R.id.phone_text_view)
        mEmailTextView = rightView.findViewById(R.id.email_text_view)
        val privateGroups = rightView.findViewById<LinearLayout>(R.id.private_group)
        privateGroups.visibility = View.GONE

        val privatesettings = rightView.findViewById<LinearLayout>(R.id.private_setting)
        privatesettings.visibility = View.GONE

        val videosettings = rightView.findViewById<LinearLayout>(R.id.video_setting)
        videosettings.visibility = View.GONE
        val chimesettings = rightView.findViewById<LinearLayout>(R.id.chime_setting)
        chimesettings.visibility = View.GONE

        val userinfos = rightView.findViewById<LinearLayout>(R.id.user_info)
        val ui_icon = userinfos.findViewById<ImageView>(R.id.icon_image_view)
        val ui_text = userinfos.findViewById<TextView>(R.id.text_view)
        ui_icon.setImageResource(R.drawable.icon_user_info)
        ui_text.setText(R.string.v2_info_user)

        val notifications = rightView.findViewById<LinearLayout>(R.id.notification_setting)
        val no_icon = notifications.findViewById<ImageView>(R.id.icon_image_view)
        val no_text = notifications.findViewById<TextView>(R.id.text_view)
        no_icon.setImageResource(R.drawable.icon_about_2)
        no_text.setText(R.string.v2_hd_notification)

        val smartalerts = rightView.findViewById<LinearLayout>(R.id.smartalert_setting)
        val sa_icon = smartalerts.findViewById<ImageView>(R.id.icon_image_view)
        val sa_text = smartalerts.findViewById<TextView>(R.id.text_view)
        sa_icon.setImageResource(R.drawable.icon_geo_fance)
        sa_text.setText(R.string.v2_hd_smart_alert)
        // The smart-alert row is set visible only when the flavour supports geofencing; otherwise
        // its visibility is left as the layout defines it.
        if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
            smartalerts.visibility = View.VISIBLE
        }

        val startups = rightView.findViewById<LinearLayout>(R.id.startup)
        val s_icon = startups.findViewById<ImageView>(R.id.icon_image_view)
        val s_text = startups.findViewById<TextView>(R.id.text_view)
        s_icon.setImageResource(R.drawable.icon_home_setting)
        s_text.setText(R.string.v2_hd_startup_page)

        val abouts = rightView.findViewById<LinearLayout>(R.id.about)
        val a_icon = abouts.findViewById<ImageView>(R.id.icon_image_view)
        val a_text = abouts.findViewById<TextView>(R.id.text_view)
        a_icon.setImageResource(R.drawable.icon_about)
        a_text.setText(R.string.v2_about)

        val logouts = rightView.findViewById<LinearLayout>(R.id.logout)
        val l_icon = logouts.findViewById<ImageView>(R.id.icon_image_view)
        val l_text = logouts.findViewById<TextView>(R.id.text_view)
        l_icon.setImageResource(R.drawable.icon_logout)
        l_text.setText(R.string.v2_logout)



        userinfos.setOnClickListener { startNewActivity(false, UserInfoActivity.newIntent(context)) }

        notifications.setOnClickListener { startNewActivity(false, NotificationActivity.newIntent(context!!)) }

        smartalerts.setOnClickListener { startNewActivity(false, SmartAlertActivity.newIntent(context!!)) }

        // Only master users get the panel-code and device-bypass rows configured and wired to
        // their click listeners. Both rows are still set to GONE here.
        if (GlobalInfo.sIsMasterUser) {
            val panelcodes = rightView.findViewById<LinearLayout>(R.id.code)
            panelcodes.visibility = View.GONE
            val p_icon = panelcodes.findViewById<ImageView>(R.id.icon_image_view)
            val p_text = panelcodes.findViewById<TextView>(R.id.text_view)
            p_icon.setImageResource(R.drawable.icon_pincode_setting)
            p_text.setText(R.string.v2_panel_code)

            val devicebypasss = rightView.findViewById<LinearLayout>(R.id.device_bypass)
            devicebypasss.visibility = View.GONE
            val d_icon = devicebypasss.findViewById<ImageView>(R.id.icon_image_view)
            val d_text = devicebypasss.findViewById<TextView>(R.id.text_view)
            d_icon.setImageResource(R.drawable.icon_bypass_setting)
            d_text.setText(R.string.v2_setting_device_bypass)
            panelcodes.setOnClickListener(CodeDrawerClickListener(this))
            devicebypasss.setOnClickListener(BypassDrawerClickListener(this))
        }

        startups.setOnClickListener { startNewActivity(false, StartupActivity.newIntent(context)) }

        //BRPD
        val BRPDItem = rightView.findViewById<LinearLayout>(R.id.brpd)
        val iconimage = BRPDItem.findViewById<ImageView>(R.id.icon_image_view)
        val text = BRPDItem.findViewById<TextView>(R.id.text_view)

        iconimage.setImageResource(R.drawable.icon_bluetooth)
        text.text = getString(R.string.v2_de_type_brpd)
        // The BRPD and reporting rows are shown or hidden according to flavour flags.
        if (FlavorFactory.getFlavorInstance().isShowBRPDsetting) {
            BRPDItem.visibility = View.VISIBLE
        } else
            BRPDItem.visibility = View.GONE

        BRPDItem.setOnClickListener { startNewActivity(false, BRPDActivity.newIntent(context!!)) }


        //reporting
        val ReportingItem = rightView.findViewById<View>(R.id.reporting)
        val iconimage1 = ReportingItem.findViewById<ImageView>(R.id.icon_image_view)
        val text1 = ReportingItem.findViewById<TextView>(R.id.text_view)

        iconimage1.setImageResource(R.drawable.icon_reporting)
        text1.text = getString(R.string.v2_setting_reporting)
        if (FlavorFactory.getFlavorInstance().isShowReportingSetting) {
            ReportingItem.visibility = View.VISIBLE
        } else
            ReportingItem.visibility = View.GONE

        ReportingItem.setOnClickListener { startNewActivity(false, ReportingActivity.newIntent(context!!)) }

        abouts.setOnClickListener { startNewActivity(false, AboutActivity.newIntent(context)) }

        // Leaving from the events tab first marks all events as read, just as switching away from
        // that tab does, and then logs out. The logout image below does the same thing.
        logouts.setOnClickListener {
            if (mCurrentTabPosition == TAB_POSITION_EVENTS)
                doEventReadAll()
            UIHelper.logout(activity as SingleFragmentActivity, null)
        }
        val img = rightView.findViewById<ImageView>(R.id.logout_img)
        img.setOnClickListener {
            if (mCurrentTabPosition == TAB_POSITION_EVENTS)
                doEventReadAll()
            UIHelper.logout(activity as SingleFragmentActivity, null)
        }
    }

    /**
     * True only while the HA tab is current and its fragment reports an inner page.
     * onBackKeyPressed uses this to choose between popping the page and the quit dialog.
     */
    override fun isShowHAInnerFragments(): Boolean {

        return if (mCurrentTabPosition == TAB_POSITION_HA && mHAFragment != null && mHAFragment!!.mIsVisitingInnerFragments) {
            true
        } else {
            false
        }
    }

    /**
     * Sets the "on" icon for the selected tab and the plain icon for the other four.
     */
    private fun changeTabIcons(tabs: TabLayout) {

        if (tabs.selectedTabPosition == TAB_POSTION_ALLDEVICE) {
            val tab = tabs.getTabAt(TAB_POSTION_ALLDEVICE)!!
            tab.setIcon(R.drawable.tab_device_on)
        } else {
            val tab = tabs.getTabAt(TAB_POSTION_ALLDEVICE)!!
            tab.setIcon(R.drawable.tab_device)
        }

        if (tabs.selectedTabPosition == TAB_POSITION_HA) {
            val tab = tabs.getTabAt(TAB_POSITION_HA)!!
            tab.setIcon(R.drawable.tab_automation_on)
        } else {
            val tab = tabs.getTabAt(TAB_POSITION_HA)!!
            tab.setIcon(R.drawable.tab_automation)
        }

        if (tabs.selectedTabPosition == TAB_POSITION_HEALTHCARE) {
            val tab = tabs.getTabAt(TAB_POSITION_HEALTHCARE)!!
            tab.setIcon(R.drawable.tab_healthcare_on)
        } else {
            val tab = tabs.getTabAt(TAB_POSITION_HEALTHCARE)!!
            tab.setIcon(R.drawable.tab_healthcare)
        }

        if (tabs.selectedTabPosition == TAB_POSITION_CAMS) {
            val tab = tabs.getTabAt(TAB_POSITION_CAMS)!!
            tab.setIcon(R.drawable.tab_cam_on)
        } else {
            val tab = tabs.getTabAt(TAB_POSITION_CAMS)!!
            tab.setIcon(R.drawable.tab_cam)
        }

        if (tabs.selectedTabPosition == TAB_POSITION_EVENTS) {
            val tab = tabs.getTabAt(TAB_POSITION_EVENTS)!!
            tab.setIcon(R.drawable.tab_event_on)
        } else {
            val tab = tabs.getTabAt(TAB_POSITION_EVENTS)!!
            tab.setIcon(R.drawable.tab_event)
        }
    }

    /**
     * Adds the five icon tabs, attaches the selection listener, and puts the first child fragment
     * into the container. When the first tab is added it is selected before the listener exists,
     * so this direct add is what shows content when the start page is all devices.
     */
    private fun setupTabLayout(v: View) {
        val tabs = v.findViewById<TabLayout>(R.id.tabs)

        mBadge = v.findViewById(R.id.badge)
        mBadgeText = v.findViewById(R.id.badge_textview)
        for (icon in intArrayOf(R.drawable.tab_device, R.drawable.tab_automation, R.drawable.tab_healthcare, R.drawable.tab_cam, R.drawable.tab_event))
            tabs.addTab(tabs.newTab().setIcon(icon))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            // On each new selection: update the offline blocker, mark events read when leaving the
            // events tab, record the new position, refresh the icons, then clear all child
            // fragments and show the new tab's fragment.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (!PanelOnlineCenter.getInstace().isOnline) {
                    if (tabs.selectedTabPosition == TAB_POSITION_EVENTS) {
                        mOfflineBlocker.visibility = View.GONE
                    } else {
                        mOfflineBlocker.visibility = View.VISIBLE
                    }
                }

                // mCurrentTabPosition still holds the previous tab here, so this checks the tab
                // being left.
                if (mCurrentTabPosition == TAB_POSITION_EVENTS)  //Event update
                    doEventReadAll()

                mCurrentTabPosition = tab.position

                changeTabIcons(tabs)

                if (tab.position == TAB_POSTION_ALLDEVICE) {
                    val fragment = AllDevicesFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_all_device)

                    mMenuItemAddButton?.isVisible = false

                    // Every fragment except MainFragment instances is removed, each in its own
                    // transaction, before the replace. This clears leftover pages such as HA inner
                    // fragments. The same sequence appears in each branch below.
                    val fm = fragmentManager!!
                    val fragments = fm.fragments
                    fragments
                            .filter { it !is MainFragment && it != null }
                            .forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_HA) {
                    // The HA fragment is reused if it exists, so a startup flag set earlier is
                    // kept. It receives the add-button item, which it can control from there.
                    if (mHAFragment == null) {
                        mHAFragment = HAFragment.newInstance()
                    }
                    mHAFragment!!.setMRoomMenuItem(mMenuItemAddButton)
                    updateToolbarTitle(R.string.v2_hd_automation)

                    mMenuItemAddButton?.isVisible = false

                    val fm = fragmentManager!!
                    val fragments = fm.fragments
                    fragments
                            .filter { it !is MainFragment && it != null }
                            .forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().replace(R.id.fragmentContainer, mHAFragment).commit()

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_HEALTHCARE) {
                    val fragment = HealthCareFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_healthcare)

                    mMenuItemAddButton?.isVisible = false

                    val fm = fragmentManager!!
                    val fragments = fm.fragments
                    fragments
                            .filter { it !is MainFragment && it != null }
                            .forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_CAMS) {
                    val fragment = IPCamDeviceFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_cam)
                    // The cam tab is the only one that shows the add button.
                    mMenuItemAddButton?.isVisible = true

                    val fm = fragmentManager!!
                    val fragments = fm.fragments
                    fragments
                            .filter { it !is MainFragment && it != null }
                            .forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_EVENTS) {
                    val fragment = EventsFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_event)

                    mMenuItemAddButton?.isVisible = false
                    val fm = fragmentManager!!
                    val fragments = fm.fragments
                    fragments
                            .filter { it !is MainFragment && it != null }
                            .forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null

                    // Unread polling stops while events are shown, and the badge is hidden because
                    // the user is now viewing them.
                    stopPollingEventUnreadCenterPeriodically()
                    mBadge.visibility = View.INVISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        val fm = fragmentManager!!
        val fragment: CommandFragment
        // Reads the same per-user start-page preference as switchToStartupPage. Only healthcare
        // gets its own initial fragment; any other saved page starts with AllDevicesFragment until
        // the tab listener replaces it.
        val pref = activity!!.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        if (pref.getInt(Constants.getSharedPrefKeyStartupPage() + GlobalInfo.sUserID, StartupFragment.STARTUP_PAGE_ALLDEVICDE) == StartupFragment.STARTUP_PAGE_HEALTHCARE) {
            fragment = HealthCareFragment.newInstance()
        } else {
            fragment = AllDevicesFragment.newInstance()
        }
        fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
    }

    /**
     * Assumes the host is an AppCompatActivity; the title is set only when an action bar is
     * present.
     */
    private fun updateToolbarTitle(titleResID: Int) {
        val activity = activity as AppCompatActivity

        if (activity.supportActionBar != null) {
            activity.supportActionBar!!.setTitle(titleResID)
        }
    }

    /**
     * Sends EVENT_READ_ALL with {"type":"all"} using the global token. A JSONException from
     * building the body is only logged, and the request is still sent.
     */
    private fun doEventReadAll() {
        val paras = JSONObject()
        try {
            paras.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken, paras, EventReadAllResponseListener(this, false), EventReadAllErrorListener(this, false), false, null)
    }


    /**
     * Requests the profile. UserInfoResponseListener fills GlobalInfo.sUserInfo and the drawer
     * header.
     */
    private fun doGetUserInfo() {
        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken, JSONObject(), UserInfoResponseListener(this, false), UserInfoErrorListener(this, false), false, null)
    }

    /**
     * Sends PANEL_READY. The reset_stun field is included only for flavours that replace IPs with
     * domains.
     */
    private fun doPanelReady() {
        val paras = JSONObject()
        if (FlavorFactory.getFlavorInstance().isReplaceIPtoDomain) {
            paras.put("reset_stun", "2")
        }
        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken, paras, PanelReadyResponseListener(this, false), PanelReadyErrorListener(this, false), false, null)
    }

    /**
     * The name view shows the user ID, while the phone and email come from the parsed profile.
     */
    private fun updateUserInfoViews() {
        mNameTextView.text = GlobalInfo.sUserID
        mPhoneTextView.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView.text = GlobalInfo.sUserInfo.mMailAddress
    }

    /**
     * Called through the registration made in onCreateView; it logs out at once.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * The response body of the read-all request is not inspected here.
     */
    private class EventReadAllResponseListener(outerclass: CommandFragment, showProgressingDialog: Boolean) : VolleyResponseListener(outerclass, showProgressingDialog) {
        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    /**
     * The command constant passed to the base class labels this listener's request.
     */
    private class EventReadAllErrorListener(outerclass: CommandFragment, showProgressingDialog: Boolean) : VolleyErrorListener(outerclass, showProgressingDialog, HomePortalCommands.EVENT_READ_ALL) {

        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Once the response passes the server check, the "data" object is parsed into a new UserInfo,
     * with the first and last names joined by one space. The drawer header is then refreshed and
     * the avatar is loaded.
     */
    private class UserInfoResponseListener(outerclass: CommandFragment, showProgressingDialog: Boolean) : VolleyResponseListener(outerclass, showProgressingDialog) {
        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                var userInfoJsonObject: JSONObject
                var avatar = ""
                try {
                    userInfoJsonObject = responseJsonObject.getJSONObject("data")
                    // getString throws if a field is missing. In that case sUserInfo keeps its old
                    // value, and avatar stays empty when the failure happens before it is read.
                    GlobalInfo.sUserInfo = UserInfo(userInfoJsonObject.getString("id")
                            , userInfoJsonObject.getString("dealer_id")
                            , userInfoJsonObject.getString("mail_address")
                            , userInfoJsonObject.getString("mobile_phone")
                            , userInfoJsonObject.getString("first_name") + " " + userInfoJsonObject.getString("last_name")
                            , userInfoJsonObject.getInt("date_format"))
                    avatar = userInfoJsonObject.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                (referencedFragment as GXMainFragment).updateUserInfoViews()
                // An empty avatar becomes null. Picasso then makes no request and shows the
                // placeholder. Otherwise the image is cropped to a circle and resized to 60 by 60
                // pixels.
                Picasso.with(referencedFragment.context).load(avatar.ifEmpty { null })
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(CircleTransform())
                        .resize(60, 60)
                        .into(referencedFragment.mUserAvatarImageView)
            }
        }
    }

    /**
     * The command constant passed to the base class labels this listener's request.
     */
    private class UserInfoErrorListener(outerclass: CommandFragment, showProgressingDialog: Boolean) : VolleyErrorListener(outerclass, showProgressingDialog, HomePortalCommands.USER_INFO) {

        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * The panel-ready response body is not read; sending the request is all this fragment needs.
     */
    private class PanelReadyResponseListener
    /**
     * @param outerclass                : this instance of CommandFragment type
     * @param showProgressingDialog : show/Hide progress dialog on sending command event and on receiving response event
     */
    (outerclass: CommandFragment, showProgressingDialog: Boolean) : VolleyResponseListener(outerclass, showProgressingDialog) {

        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    /**
     * The command constant passed to the base class labels this listener's request.
     */
    private class PanelReadyErrorListener(outerclass: CommandFragment, showProgressingDialog: Boolean) : VolleyErrorListener(outerclass, showProgressingDialog, HomePortalCommands.PANEL_READY) {

        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }


    /**
     * Back-key order: close the open right drawer first; else, outside an HA inner page, ask to
     * confirm quitting; else pop the inner page. Nothing happens while the activity is finishing.
     */
    override fun onBackKeyPressed() {
        val act = activity as SingleFragmentActivity
        if (!act.isFinishing) {
            if (act.mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                act.mDrawerLayout.closeDrawer(GravityCompat.END)
            } else {
                if (!isShowHAInnerFragments()) {
                    val builder = AlertDialog.Builder(act)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_confirm_quit)
                    builder.setPositiveButton(R.string.v2_yes) { _, _ -> act.finish() }
                    val alertDialog = builder.create()
                    // The dialog is recorded in the activity's mDialogs list before it is shown.
                    act.mDialogs.add(alertDialog)
                    alertDialog.show()
                } else {
                    backOnToolBarPressed()
                }
            }
        }
    }

    companion object {

        /**
         * Factory used to create this fragment through the MainFragment base type.
         */
        fun newInstance(): MainFragment {
            return GXMainFragment()
        }
    }
}
