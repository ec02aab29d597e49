/*
 * Reacts to Bluetooth LE GATT broadcasts for a BRPDFragment, keeping its mConnected flag in step
 * and passing discovered services to it. On connect, it looks up the connected device's MAC for
 * the current user in the local BRPD database. If no binding exists, it shows a dialog, and
 * dismissing the dialog either stores a binding directly or opens BindingActivity. Data-available
 * broadcasts match a branch but do nothing.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.AppType

class BRPDGattUpdateReceiver(private val fragment: BRPDFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val action = intent.action

        if (BluetoothLeService.ACTION_GATT_CONNECTED == action) {
            fragment.mConnected = true;

            val userId = GlobalInfo.sUserID
            val db = BRPDDatabaseHandler(context)
            // A null result means this user has no binding for this MAC, so only unbound devices
            // get the dialog; a device that is already bound just sets mConnected.
            // fragment.mBlueDevice must be set before the connect broadcast arrives.
            val ifBinded = db.getBindByMac(userId, fragment.mBlueDevice!!.address)
            if (ifBinded == null) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(context.getString(R.string.v2_mg_bt_pairing_successful_title))
                builder.setMessage(context.getString(R.string.v2_mg_bt_brpd_zone_binding))
                builder.setPositiveButton(android.R.string.ok, null)
                // A dismiss listener, not the OK button's listener, runs the next step. Closing
                // the dialog any way, including back or a touch outside, goes on to binding.
                builder.setOnDismissListener {
                    // Only the _GX app type at XML version 10 stores the binding locally, with
                    // trigger "0" and 0, then refreshes the paired list. Every other case hands
                    // the MAC and name to BindingActivity.
                    if (AppType.current == AppType._GX && GlobalInfo.sXML_Version == 10) {
                        //Save to device
                        var mac = fragment.mBlueDevice!!.address
                        var name = fragment.mBlueDevice!!.name
                        val trigger = "0"

                        var brpdBindData = BRPDBindData(userId, mac, name, trigger, 0)
                        db.addBind(brpdBindData)

                        fragment.updatePairedList()
                    } else {
                        val intent = Intent(context, BindingActivity::class.java)
                        intent.putExtra(BindingActivity.EXTRA_DEVICE_MAC, fragment.mBlueDevice!!.address)
                        intent.putExtra(BindingActivity.EXTRA_DEVICE_NAME, fragment.mBlueDevice!!.name)
                        fragment.startActivity(intent)
                    }
                }
                builder.show()
            }

        } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED == action) {
            fragment.mConnected = false;

        } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED == action) {
            // The services come from fragment.mBluetoothLeService, which must be set when this
            // broadcast arrives.
            fragment.displayGattServices(fragment.mBluetoothLeService!!.supportedGattServices)

        } else if (BluetoothLeService.ACTION_DATA_AVAILABLE == action) {

        }
    }
}
