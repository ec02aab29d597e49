package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler

// Started by MainActivity for the GX app; keeps running in the background for the BRPD devices.
class BackgroundService : Service() {

    private val SHARED_PREFERENCES = "brpdsharedpreferences"

    private var mBluetoothLeService: BluetoothLeService? = null

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            val leService = (service as BluetoothLeService.LocalBinder).getService()
            mBluetoothLeService = leService
            if (leService.initialize()) {
                for (bind in BRPDDatabaseHandler(this@BackgroundService).getBindDatas(GlobalInfo.sUserID)) {
                    leService.connect(bind.mac)
                }
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            mBluetoothLeService = null
        }
    }

    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val address = intent.getStringExtra(BluetoothLeService.EXTRA_ADDRESS) ?: return
            val connected = BluetoothLeService.ACTION_GATT_CONNECTED == intent.action
            getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(address, connected).apply()
            if (!connected && BRPDDatabaseHandler(context).getBindByDeviceMac(address) != null) {
                mBluetoothLeService?.connect(address)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        bindService(Intent(this, BluetoothLeService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
        val filter = IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED)
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
        registerReceiver(mGattUpdateReceiver, filter, BluetoothLeService.PERMISSION_GATT_UPDATE, null)
    }

    override fun onDestroy() {
        unregisterReceiver(mGattUpdateReceiver)
        unbindService(mServiceConnection)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }
}
