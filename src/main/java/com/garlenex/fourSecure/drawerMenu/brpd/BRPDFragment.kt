/*
 * Scans for Bluetooth LE devices, starts bonding with a chosen device, and after bonding binds
 * BluetoothLeService and connects to that device over GATT, while also listing the devices stored
 * for the current user in BRPDDatabaseHandler. Tapping the scan icon calls scanLeDevice(true),
 * which clears mScanDevices, starts the LE scan with leScanCallback and stops it after
 * SCAN_PERIOD. bond() stops any running scan and calls createBond; the outcome arrives later
 * through mBondBroadcastReceiver. On BOND_BONDED that receiver binds the service, registers
 * mGattUpdateReceiver and sets mGattBound, so onDestroy knows to undo both. mScanning is shared by
 * every path that starts or stops scanning and keeps a second scan from starting.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler

class BRPDFragment : PollingCommandFragment() {
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mNotifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Replaced with a fresh list from the database on each updatePairedList call, and that list is
     * then handed to mPairAdapter.
     */
    internal var mPairDevices = ArrayList<BRPDBindData>()
    /**
     * A val shared by reference with mScanAdapter. initScanDeviceList and onPause clear it in
     * place, so the adapter always sees the same instance.
     */
    val mScanDevices = ArrayList<BluetoothDevice>()
    private lateinit var mPairRecycler: RecyclerView
    private lateinit var mPairAdapter: pairDeviceListAdapter
    internal lateinit var mScanAdapter: leDeviceListAdapter
    private lateinit var mScanRecycler: RecyclerView
    private var mScanning: Boolean = false
    /**
     * Null when Bluetooth is off at creation, because the adapter returns no LE scanner then.
     * scanLeDevice fetches it again before scanning.
     */
    internal var btScanner: BluetoothLeScanner? = null
    internal lateinit var mScanIcon: ImageView
    internal lateinit var mScanIndicator: ProgressBar
    private lateinit var mPairBlock: View
    private lateinit var mScanBlock: View

    private val REQUEST_ENABLE_BT = 1
    // Stops scanning after 15 seconds.
    private val SCAN_PERIOD: Long = 15000
    /**
     * Created in onCreateView and used only for the scan timeout. The disable path of scanLeDevice
     * drops every callback pending on it.
     */
    private var mHandler: Handler? = null
    /**
     * Used as the request code for the ACCESS_FINE_LOCATION request made from the Allow button in
     * onCreateView.
     */
    private val PERMISSION_REQUEST_COARSE_LOCATION = 1
    private val PERMISSIONS_REQUEST_LOCATION = 2
    private val PERMISSION_REQUEST_CALL_PHONE = 3

    /**
     * Rebuilt by displayGattServices with one inner list per GATT service, in the order the
     * services were given.
     */
    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()
    /**
     * Map keys for the name and UUID entries that displayGattServices builds for each service and
     * characteristic.
     */
    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. displayGattServices
     * dereferences it with !!, so it must run only while the service is connected.
     */
    internal var mBluetoothLeService: BluetoothLeService? = null
    /**
     * Overwritten by every bond-state broadcast. The address passed to connect() is therefore that
     * of the last device whose bond state changed before the service connected.
     */
    internal var mBlueDevice: BluetoothDevice? = null
    internal var mConnected = false
    private var mGattBound = false

    /**
     * Preference file and key that record whether the user accepted the remember-login dialog
     * shown at the end of onCreateView.
     */
    val SHARED_PREFERENCES = "brpdsharedpreferences"
    val SAVEUSERINFO = "save_user_id"

    /**
     * When the service binds, takes the service instance from its LocalBinder and connects to
     * mBlueDevice's address, but only if initialize() returns true. Otherwise no connection is
     * attempted.
     */
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).getService()
            if (mBluetoothLeService!!.initialize()) {
                mBluetoothLeService!!.connect(mBlueDevice!!.address)
            }
            // Automatically connects to the device upon successful start-up initialization.
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    /**
     * This one instance is passed to startScan and to every stopScan call, because Android
     * identifies the scan to stop by its callback object.
     */
    private val leScanCallback = BRPDScanCallback(this)

    /**
     * Registered in onCreateView for ACTION_BOND_STATE_CHANGED and removed in onDestroy. It
     * receives these changes for any device, not only one bonded from this screen. Only
     * BOND_BONDED leads to action; BOND_BONDING and BOND_NONE are just logged.
     */
    val mBondBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                mBlueDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

                if (mBlueDevice!!.bondState == BluetoothDevice.BOND_BONDED) {
                    Log.d("BRPDFragment", "BluetoothDevice.BOND_BONDED")
                    if (mBlueDevice == null) return

                    // Stops the scan before connecting. The posted timeout is not cancelled here,
                    // so it still runs later and calls stopScan again and resets the icons.
                    if (mScanning) {
                        btScanner!!.stopScan(leScanCallback)
                        mScanning = false
                    }

                    val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
                    activity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
                    // Registered with BluetoothLeService.PERMISSION_GATT_UPDATE as the broadcast
                    // permission, so only senders holding that permission reach
                    // mGattUpdateReceiver.
                    activity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.PERMISSION_GATT_UPDATE, null)
                    // Tells onDestroy that the service binding and the GATT receiver registration
                    // both exist and must be undone.
                    mGattBound = true
                }

                if (mBlueDevice!!.bondState == BluetoothDevice.BOND_BONDING) {
                    Log.d("BRPDFragment", "BluetoothDevice.BOND_BONDING")
                }

                if (mBlueDevice!!.bondState == BluetoothDevice.BOND_NONE) {
                    Log.d("BRPDFragment", "BluetoothDevice.BOND_NONE")
                }
            }
        }
    }

    /**
     * Handles the four GATT actions from makeGattUpdateIntentFilter. It is registered only once a
     * device reaches BOND_BONDED.
     */
    private val mGattUpdateReceiver = BRPDGattUpdateReceiver(this)

    companion object {
        fun newInstance(): BRPDFragment {
            return BRPDFragment()
        }
    }

    /**
     * Steps run in a fixed order: inflate and wire both lists, then check LE support, location
     * permission, call permission, GPS state and Bluetooth state. After that it registers the bond
     * receiver and finally decides whether to show the remember-login dialog.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_brpd_setting, container, false)

        mScanIcon = v.findViewById(R.id.scan_icon) as ImageView
        mPairBlock = v.findViewById(R.id.paired_block) as View
        mScanBlock = v.findViewById(R.id.scan_block) as View
        mPairAdapter = pairDeviceListAdapter(mPairDevices, this)
        mScanAdapter = leDeviceListAdapter(mScanDevices, this)
        mPairRecycler = v.findViewById(R.id.paired_recycler_view) as RecyclerView
        mScanRecycler = v.findViewById(R.id.scan_recycler_view) as RecyclerView
        mPairRecycler!!.layoutManager = LinearLayoutManager(activity)
        mScanRecycler!!.layoutManager = LinearLayoutManager(activity)
        mPairRecycler!!.adapter = mPairAdapter
        mScanRecycler!!.adapter = mScanAdapter
        // While a scan runs the icon is hidden and the progress bar is shown. Both stopScan and
        // the timeout swap them back.
        mScanIcon.setOnClickListener { scanLeDevice(true) }
        mScanIndicator = v.findViewById(R.id.scan_indicator) as ProgressBar
        mScanIcon.visibility = View.VISIBLE
        mScanIndicator.visibility = View.GONE

        mHandler = Handler()

        // activity.finish() only schedules the finish, so the rest of this method still runs after
        // the toast.
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(activity, R.string.v2_ble_not_supported, Toast.LENGTH_SHORT).show()
            activity.finish()
        }

        // Explains the request in a dialog first. Allow triggers the system permission request;
        // Deny closes the activity.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(getString(R.string.app_name) + " " + getString(R.string.v2_mg_bt_turn_on_request_android))
            builder.setPositiveButton(getString(R.string.v2_allow)) { dialog, which ->
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_COARSE_LOCATION)
            }
            builder.setNegativeButton(getString(R.string.v2_deny)) { dialog, which ->
                activity.finish()
            }
            builder.show()
        }
        // CALL_PHONE is requested directly, with no explanatory dialog.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), PERMISSION_REQUEST_CALL_PHONE)
        }

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        // Any exception from the provider check leaves gps_enabled false, so the location prompt
        // is then shown.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (!gps_enabled) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(getString(R.string.app_name) + " " + getString(R.string.v2_mg_location_turn_on_request_android))
            builder.setPositiveButton(getString(R.string.v2_allow)) { dialog, which ->
                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                context.startActivity(myIntent)
            }
            builder.setNegativeButton(getString(R.string.v2_deny)) { dialog, which ->
                activity.finish()
            }
            builder.show()
        }

        val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter
        // A null adapter means the device has no Bluetooth. A disabled adapter gets the system
        // enable prompt under REQUEST_ENABLE_BT.
        if (mBluetoothAdapter == null) {
            Toast.makeText(activity, R.string.v2_error_bluetooth_not_supported, Toast.LENGTH_SHORT).show()
            activity.finish()
        } else if (!mBluetoothAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
        btScanner = mBluetoothAdapter?.bluetoothLeScanner

        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        activity.registerReceiver(mBondBroadcastReceiver, filter)

        // The remember-login dialog is skipped when the current user has any stored bindings. For
        // example, a bindedCount of 2 returns the view right away.
        val bindDB = BRPDDatabaseHandler(context)
        val userID = GlobalInfo.sUserID
        val bindedCount = bindDB.getBindDatas(userID).size

        if (bindedCount > 0) {
            return v
        }

        // Dialog to remember info
        val prefs = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)

        // It is also skipped once the preference is true, which happens only through the Allow
        // button below.
        if (prefs != null && prefs.getBoolean(SAVEUSERINFO, false)) {
            return v
        }

        // The dialog has no negative button. Dismissing it leaves the preference false, so the
        // dialog appears again the next time the view is created.
        val builder = AlertDialog.Builder(context)
        builder.setMessage(getString(R.string.v2_mg_login_info_remembered))
        builder.setPositiveButton(getString(R.string.v2_allow)) { dialog, which ->
            val prefs = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
            val editor = prefs?.edit()
            editor?.putBoolean(SAVEUSERINFO, true)
            editor?.apply()
        }
        builder.show()

        return v
    }

    /**
     * Reloads from the database on every resume, so bindings changed while the fragment was paused
     * are shown.
     */
    override fun onResume() {
        super.onResume()
        updatePairedList()
    }

    /**
     * Stops any scan, cancels its timeout and empties the scan list, so the next resume starts
     * with no stale results.
     */
    override fun onPause() {
        scanLeDevice(false)
        mScanDevices.clear()
        mScanAdapter.notifyDataSetChanged()
        super.onPause()
    }

    /**
     * Loads the current user's bindings. An empty result hides the paired block; otherwise the
     * block is shown and the adapter gets the new list and is refreshed.
     */
    fun updatePairedList() {
        val bindDB = BRPDDatabaseHandler(context)
        val userID = GlobalInfo.sUserID
        mPairDevices = bindDB.getBindDatas(userID)
        if (mPairDevices.size <= 0) {
            mPairBlock.visibility = View.GONE
        } else {
            mPairBlock.visibility = View.VISIBLE
            mPairAdapter.setData(mPairDevices)
            mPairAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Resets only the flag and the icons. It does not call btScanner.stopScan itself.
     */
    fun stopScan() {
        mScanning = false
        mScanIcon.visibility = View.VISIBLE
        mScanIndicator.visibility = View.GONE
    }

    /**
     * enable=true starts a time-limited scan unless one is already running or Bluetooth is off.
     * enable=false clears the flag, cancels the timeout, stops any scan and restores the icons.
     */
    private fun scanLeDevice(enable: Boolean) {
        if (enable) {
            if (mScanning == true) return
            if (!mBluetoothAdapter!!.isEnabled()) return
            if (btScanner == null) {
                btScanner = mBluetoothAdapter!!.bluetoothLeScanner
            }
            // Stops scanning after a pre-defined scan period.
            mHandler!!.postDelayed({
                mScanning = false
                btScanner!!.stopScan(leScanCallback)
                mScanIcon.visibility = View.VISIBLE
                mScanIndicator.visibility = View.GONE
            }, SCAN_PERIOD)

            mScanning = true
            // Clears results from the previous run before new ones arrive.
            initScanDeviceList()
            btScanner!!.startScan(leScanCallback)
            mScanIcon.visibility = View.GONE
            mScanIndicator.visibility = View.VISIBLE
        } else {
            mScanning = false
            // Passing null removes every pending callback and message on this handler, which
            // includes the scan timeout.
            mHandler?.removeCallbacksAndMessages(null)
            if (btScanner != null) btScanner!!.stopScan(leScanCallback)
            mScanIcon.visibility = View.VISIBLE
            mScanIndicator.visibility = View.GONE
        }
    }

    /**
     * Holds the scan list by reference and hands view creation and binding to
     * LeDeviceListAdapterDelegate, which receives both the fragment and this adapter. setData only
     * swaps the reference, so callers must call notifyDataSetChanged themselves.
     */
    class leDeviceListAdapter(private var mDevices: ArrayList<BluetoothDevice>,
                              private var mFragment: BRPDFragment) : RecyclerView.Adapter<LeDeviceListRowViewHolder>() {
        private val mDelegate: LeDeviceListAdapterDelegate

        init {
            mDelegate = LeDeviceListAdapterDelegate(mFragment, this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: LeDeviceListRowViewHolder, position: Int) {
            val device: BluetoothDevice = mDevices[position]
            mDelegate.onBindViewHolder(holder, device)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }

        fun setData(devices: ArrayList<BluetoothDevice>) {
            mDevices = devices
        }
    }

    /**
     * Reuses the same mScanDevices instance, clears it and refreshes the view. setData here passes
     * in the list the adapter already holds.
     */
    fun initScanDeviceList() {
        mScanDevices.clear()
        mScanAdapter.setData(mScanDevices)
        mScanAdapter.notifyDataSetChanged()
    }

    /**
     * Walks each service and its characteristics. Names are looked up through
     * SampleGattAttributes.lookup, with the unknown-service or unknown-characteristic string used
     * when no name is found. Each service's characteristics are collected into
     * mGattCharacteristics.
     */
    internal fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        if (gattServices == null) return
        var uuid: String? = null
        val unknownServiceString = resources.getString(R.string.v2_unknown_service)
        val unknownCharaString = resources.getString(R.string.v2_unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>>()
        mGattCharacteristics = ArrayList()

        // Loops through available GATT Services.
        gattServices.forEach { gattService ->
            val currentServiceData = HashMap<String, String>()
            uuid = gattService.uuid.toString()
            currentServiceData.put(LIST_NAME, SampleGattAttributes.lookup(uuid, unknownServiceString))
            currentServiceData.put(LIST_UUID, uuid!!)
            gattServiceData.add(currentServiceData)

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()
            val gattCharacteristics = gattService.characteristics
            val charas = ArrayList<BluetoothGattCharacteristic>()

            // Loops through available Characteristics.
            gattCharacteristics.forEach { gattCharacteristic ->
                charas.add(gattCharacteristic)
                val currentCharaData = HashMap<String, String>()
                uuid = gattCharacteristic.uuid.toString()
                currentCharaData.put(LIST_NAME, SampleGattAttributes.lookup(uuid, unknownCharaString))
                currentCharaData.put(LIST_UUID, uuid!!)
                gattCharacteristicGroupData.add(currentCharaData)
                // UUID.toString() produces lowercase hex in this dashed form, so a plain string
                // comparison with this literal matches.
                var LED_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb"
                if (uuid == LED_CHARACTERISTIC) {
                    // Enables notifications only for characteristics whose UUID equals the literal
                    // above. It relies on mBluetoothLeService being connected.
                    mBluetoothLeService!!.setCharacteristicNotification(gattCharacteristic, true)
                }
            }

            mGattCharacteristics.add(charas)
            gattCharacteristicData.add(gattCharacteristicGroupData)
        }
    }

    /**
     * Lists the four BluetoothLeService actions that mGattUpdateReceiver handles. An action left
     * out here never reaches that receiver.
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
     * Stops any running scan before starting pairing. The bond result is reported asynchronously
     * to mBondBroadcastReceiver, not returned from here.
     */
    fun bond(device: BluetoothDevice) {
        if (mScanning) {
            btScanner!!.stopScan(leScanCallback)
            mScanning = false
        }
        device!!.createBond()
    }

    /**
     * Same delegation pattern as leDeviceListAdapter, but over stored BRPDBindData rows; setData
     * likewise needs a separate notify.
     */
    private class pairDeviceListAdapter(private var mDevices: ArrayList<BRPDBindData>,
                                        private var mFragment: BRPDFragment) : RecyclerView.Adapter<pairDeviceListRowViewHolder>() {
        private val mDelegate: pairDeviceListAdapterDelegate

        init {
            mDelegate = pairDeviceListAdapterDelegate(mFragment, this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): pairDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: pairDeviceListRowViewHolder, position: Int) {
            val device: BRPDBindData = mDevices[position]
            mDelegate.onBindViewHolder(holder, device)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }

        fun setData(devices: ArrayList<BRPDBindData>) {
            mDevices = devices
        }
    }

    /**
     * The bond receiver is always unregistered, since onCreateView registered it. The service and
     * the GATT receiver are released only when mGattBound shows they were set up.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity.unregisterReceiver(mBondBroadcastReceiver)
        if (mGattBound) {
            activity.unbindService(mServiceConnection)
            activity.unregisterReceiver(mGattUpdateReceiver)
        }
    }
}
