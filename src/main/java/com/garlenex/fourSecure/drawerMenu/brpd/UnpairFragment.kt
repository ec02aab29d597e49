/*
 * Shows one paired Bluetooth LE device, chosen by MAC address, and lets the user reconnect, rebind
 * or forget it. onCreateView inflates the layout and reads the MAC from the arguments. It then
 * binds to BluetoothLeService and registers a receiver for the service's GATT broadcasts. Once the
 * service is bound, mServiceConnection initializes it and connects to that MAC. From then on the
 * receiver switches the connect icon and button on connect and disconnect, and after service
 * discovery it enables notifications on one characteristic. onResume fills in the device details
 * from the bind database, and onDestroy undoes the binding and registration made in onCreateView.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.annotation.SuppressLint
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
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

import java.util.ArrayList
import java.util.HashMap

class UnpairFragment : PollingCommandFragment() {

    /**
     * Name of the preferences file that holds one boolean per device MAC, used as the last known
     * connection state. A missing key counts as connected.
     */
    private val SHARED_PREFERENCES       = "brpdsharedpreferences"

    private lateinit var mIdTextView      : TextView
    private lateinit var mNameTextView    : TextView
    private lateinit var mTypeTextView    : TextView
    private lateinit var mRebindButton    : ImageView
    private lateinit var mForgetButton    : ImageView
    private lateinit var mUnBindBlock     : View
    private lateinit var mConnectButton   : ImageView
    private lateinit var mConnectIcon     : ImageView
    private lateinit var mImage           : ImageView

    private var mDevice                  : BluetoothDevice? = null

    /**
     * newInstance sets this, and onCreateView overwrites it from the arguments when present.
     * getRemoteDevice in onCreateView needs it to be a valid address.
     */
    var mDeviceMac                       : String = ""

    private var mNotifyCharacteristic    : BluetoothGattCharacteristic? = null

    /**
     * Set when the service binds and cleared on onServiceDisconnected. The connect button uses a
     * safe call, so a tap before binding does nothing.
     */
    var mBluetoothLeService: BluetoothLeService? = null
    /**
     * Holds the characteristics grouped per service, in discovery order. displayGattServices
     * rebuilds it on each discovery.
     */
    private var mGattCharacteristics     = ArrayList<ArrayList<BluetoothGattCharacteristic>>()
    /**
     * Set only from the connected and disconnected broadcasts.
     */
    private var mConnected               = false

    /**
     * Map keys used for the name and UUID entries that displayGattServices builds for each service
     * and characteristic.
     */
    private val LIST_NAME                = "NAME"
    private val LIST_UUID                = "UUID"

    @SuppressLint("LongLogTag")
    private val mServiceConnection       = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).getService()
            if (!mBluetoothLeService!!.initialize()) {
            }
            // Connects to the device once the service is bound, whatever the initialization result.
            mBluetoothLeService!!.connect(mDeviceMac)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    /**
     * Reacts to the four actions from makeGattUpdateIntentFilter. The connected and disconnected
     * branches keep the icon and the connect button in opposite states: when the icon shows
     * connected, the button is hidden.
     */
    private val mGattUpdateReceiver     = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            
            val action = intent.action
            if (BluetoothLeService.ACTION_GATT_CONNECTED == action) {

                mConnected = true
                mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
                mConnectButton.visibility = View.GONE
                clearCommandSentDialog()
            } 
            else if (BluetoothLeService.ACTION_GATT_DISCONNECTED == action) {

                mConnected = false
                mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                mConnectButton.visibility = View.VISIBLE
                clearCommandSentDialog()
            } 
            else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED == action) {
                // Collect the supported services and characteristics.
                displayGattServices(mBluetoothLeService!!.supportedGattServices)
            } 
            else if (BluetoothLeService.ACTION_DATA_AVAILABLE == action) {
                // Data notifications are not handled here.
            }
        }
    }

    // display Gatts Services and Characteristics
    private fun displayGattServices(gattServices: List<BluetoothGattService>?) {

        // A null list returns early and leaves mGattCharacteristics with the groups from the
        // previous discovery.
        if (gattServices == null) return
        val unknownServiceString = resources.getString(R.string.v2_unknown_service)
        val unknownCharaString = resources.getString(R.string.v2_unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>>()
        // Assigns a fresh list instead of appending, so earlier groups are dropped. For example,
        // two services with three and one characteristics give two lists of sizes 3 and 1.
        mGattCharacteristics = ArrayList()

        // Loops through available GATT Services.
        for (gattService in gattServices) {
            val currentServiceData = HashMap<String, String>()
            var uuid: String = gattService.uuid.toString()
            // lookup falls back to the localized unknown-service label when the UUID has no known
            // name; characteristics below use the unknown-characteristic label.
            currentServiceData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownServiceString)
            currentServiceData[LIST_UUID] = uuid
            gattServiceData += currentServiceData

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()
            val gattCharacteristics = gattService.characteristics
            val charas = ArrayList<BluetoothGattCharacteristic>()

            // Loops through available Characteristics.
            for (gattCharacteristic in gattCharacteristics) {
                charas += gattCharacteristic
                val currentCharaData = HashMap<String, String>()
                uuid = gattCharacteristic.uuid.toString()
                currentCharaData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownCharaString)
                currentCharaData[LIST_UUID] = uuid
                gattCharacteristicGroupData += currentCharaData

                // The comparison is exact and case-sensitive against the lowercase text that
                // UUID.toString produces. Every service is scanned, so each characteristic with
                // this UUID, in any service, gets notifications enabled through the bound service.
                if(uuid == "0000fff2-0000-1000-8000-00805f9b34fb"){
                    mBluetoothLeService!!.setCharacteristicNotification(gattCharacteristic, true)
                }
            }

            mGattCharacteristics.add(charas)
            gattCharacteristicData += gattCharacteristicGroupData

        }
    }

    /**
     * This filter is passed to registerReceiver in onCreateView; an action missing here would
     * never reach mGattUpdateReceiver.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED)
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE)
        return intentFilter
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_brpd_unpair, container, false)
        // The argument wins over the field, so a MAC given to newInstance survives when the
        // fragment is re-created and the field starts empty again.
        mDeviceMac = arguments?.getString(BindingActivity.EXTRA_DEVICE_MAC) ?: mDeviceMac

        mConnectIcon      = v.findViewById(R.id.connect_img)
        mImage            = v.findViewById(R.id.icon_image_view)
        mNameTextView     = v.findViewById(R.id.name_text_view)
        mTypeTextView     = v.findViewById(R.id.area_type_text_view)
        mIdTextView       = v.findViewById(R.id.device_id_text_view)
        mForgetButton     = v.findViewById(R.id.forget)
        mRebindButton     = v.findViewById(R.id.rebind)
        mUnBindBlock      = v.findViewById(R.id.unbind_block)
        mConnectButton    = v.findViewById(R.id.btn_connect)

        // Reads the stored flag for this MAC, defaulting to true when the key is absent, and sets
        // the icon and button to match.
        val prefs: SharedPreferences? = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        var connectStatus = true
        if (prefs != null) { connectStatus = prefs.getBoolean(mDeviceMac, true) }

        if(!connectStatus){
            mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            mConnectButton.visibility = View.VISIBLE
        }
        else{
            mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
            mConnectButton.visibility = View.GONE
        }

        // Whatever the stored flag says, the button ends up visible here. onResume, which runs
        // after this, sets it again from the same flag.
        mConnectButton.visibility = View.VISIBLE

        var mBluetoothAdapter: BluetoothAdapter? = null
        val bluetoothManager  = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter     = bluetoothManager.adapter
        // The !! throws when the device has no Bluetooth adapter, and getRemoteDevice rejects a
        // malformed MAC.
        mDevice               = mBluetoothAdapter!!.getRemoteDevice(mDeviceMac)

        // When Bluetooth is off, shows the disconnected state and asks the system to turn it on
        // with request code 1.
        if (!mBluetoothAdapter!!.isEnabled) {

            mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            mConnectButton.visibility = View.VISIBLE

            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, 1)
        }

        mConnectButton.setOnClickListener( object: View.OnClickListener {
            override fun onClick(it: View) {
                mBluetoothLeService?.connect(mDeviceMac)
            }
        })

        mForgetButton.setOnClickListener( object: View.OnClickListener {
            override fun onClick(it: View) {
                showAlertDialog()
            }
        })

        mRebindButton.setOnClickListener( object: View.OnClickListener {
            override fun onClick(it: View) {
                // Reads the stored bind for the current user and this MAC so that its name can be
                // passed to BindingActivity. bindData!! throws when no such bind exists.
                val bindDB        = BRPDDatabaseHandler(this@UnpairFragment.context)
                val userID        = GlobalInfo.sUserID
                var bindData      = bindDB.getBindByMac(userID, mDeviceMac)

                val intent2Binding = Intent(this@UnpairFragment.context, BindingActivity::class.java)
                intent2Binding.putExtra(BindingActivity.EXTRA_DEVICE_MAC, mDeviceMac)
                intent2Binding.putExtra(BindingActivity.EXTRA_DEVICE_NAME, bindData!!.name)

                startActivity(intent2Binding)
            }
        })

        // BIND_AUTO_CREATE starts the service if needed, and onServiceConnected then connects to
        // the MAC. The receiver is registered with PERMISSION_GATT_UPDATE, so only senders holding
        // that permission reach it. onDestroy undoes both.
        val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
        activity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
        activity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.PERMISSION_GATT_UPDATE, null)

        return v
    }

    /**
     * Refreshes the device details and the connection state on every resume.
     */
    override fun onResume() {
        super.onResume()
        val bindDB        = BRPDDatabaseHandler(context)
        val userID        = GlobalInfo.sUserID

        var bindData      = bindDB.getBindByMac(userID, mDeviceMac)
        // For the _GX app type with XML version 10, shows the fixed BRPD icon and type, the user
        // ID as the name, and the MAC as the ID, and hides the unbind block.
        if (AppType.current == AppType._GX && GlobalInfo.sXML_Version == 10) {

            var imageResourceID = R.drawable.device_brdp
            var nameString      = this.getString(R.string.v2_de_type_brpd)
            var areaTypeString  = this.getString(R.string.v2_de_type_brpd)

            mImage.setImageResource(imageResourceID)
            mNameTextView.text  = userID
            mTypeTextView.text  = areaTypeString
            mIdTextView.text    = mDeviceMac
            mUnBindBlock.visibility = View.GONE
        }
        else{

            val devices          = DevicesCenter.getInstace()
            // Looks up the registry entry by the bind's device_id. The !! throws when no bind is
            // stored, and an unknown id leaves the views and the unbind block as they were.
            val device: Device?  = devices.getDeviceBySID(bindData!!.device_id)

            if (device != null) {

                val imageResourceID = UIHelper.mapTypeToDeviceIconResourceID(device)
                var nameString      = UIHelper.getDeviceNameOrZone(device)
                var areaTypeString  = UIHelper.getAreaTypeString(device)

                mImage.setImageResource(imageResourceID)
                mNameTextView.text  = nameString
                mTypeTextView.text  = areaTypeString
                mIdTextView.text    = device.sid

                mUnBindBlock.visibility = View.VISIBLE
            }
        }
        // Repeats the connection-state check from onCreateView, so the button visibility follows
        // the stored flag again after the unconditional VISIBLE set there.
        val prefs: SharedPreferences? = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        var connectStatus = true

        if (prefs != null) { connectStatus = prefs.getBoolean(mDeviceMac, true) }

        if(!connectStatus){

            mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            mConnectButton.visibility = View.VISIBLE
        }
        else{

            mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
            mConnectButton.visibility = View.GONE
        }
    }

    /**
     * Pairs with registerReceiver and bindService in onCreateView. Both were made on the activity,
     * so both are undone on the activity when the fragment is destroyed rather than when its view
     * is.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity.unregisterReceiver(mGattUpdateReceiver)
        activity.unbindService(mServiceConnection)
    }

    /**
     * Builds a confirmation dialog from the warning layout that shows only the third text block
     * with the removal prompt. The back key and outside touches cannot close it; OK unpairs and
     * deletes the bind, and Cancel only dismisses.
     */
    private fun showAlertDialog() {

        val factory       = this.activity.layoutInflater
        val convertView   = factory.inflate(R.layout.dialog_warning_message, null)
        val builder       = AlertDialog.Builder(context)

        builder.setView(convertView)

        val buttonOK      = convertView.findViewById<Button>(R.id.ok_button)
        val buttonCancel  = convertView.findViewById<Button>(R.id.cancel_button)
        val textBlock     = convertView.findViewById<View>(R.id.text3_block)
        val textMessage   = convertView.findViewById(R.id.text3) as TextView

        textBlock.visibility  = View.VISIBLE
        textMessage.text      = resources.getString(R.string.v2_mg_confirm_remove)

        val title      = convertView.findViewById(R.id.title) as TextView
        val text2Block = convertView.findViewById<View>(R.id.text2_block)
        text2Block.visibility = View.GONE

        title.visibility      = View.GONE
        buttonCancel.visibility = View.VISIBLE

        val dialog        = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)

        buttonOK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {

                if (mDevice != null) {
                    try {
                        // removeBond is not part of the public BluetoothDevice API, so it is
                        // called through reflection. Any failure is only logged, and the steps
                        // below still run.
                        mDevice!!.javaClass.getMethod("removeBond").invoke(mDevice)
                    }
                    catch (e: Exception) {
                        Log.e("Removing failed.", e.message)
                    }
                }

                val userID           = GlobalInfo.sUserID
                val bindDB           = BRPDDatabaseHandler(context)

                // Deletes the local bind record and finishes the host activity even when the
                // system bond was not removed.
                bindDB.deleteBind(userID, mDeviceMac)

                this@UnpairFragment.activity.finish()
            }
        })

        buttonCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                dialog.dismiss()
            }
        })
        dialog.show()

    }


    companion object {
        /**
         * Sets the MAC both on the field and in the arguments Bundle, so onCreateView finds it
         * either way.
         */
        fun newInstance(mac: String): UnpairFragment {
            val fragment = UnpairFragment()
            fragment.mDeviceMac = mac
            fragment.arguments = Bundle().apply { putString(BindingActivity.EXTRA_DEVICE_MAC, mac) }
            return fragment
        }
    }
}
