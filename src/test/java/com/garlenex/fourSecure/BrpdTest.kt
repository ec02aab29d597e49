/*
 * Robolectric tests of the BRPD Bluetooth screens, run on the app as TestApp drives it. Each test
 * shapes the simulated phone with phone(), puts a BRPD in range with brpd() or stores a bind with
 * bind(), and then works the screens through clicks, broadcasts and GATT state changes. The checks
 * cover the UI, the bind store, the BRPD shared preferences and the shadow Bluetooth objects.
 * Helpers open the list and detail screens and pair a scanned device; startedBy keeps an
 * ActivityController wherever a test must pause or destroy a screen.
 */
package com.garlenex.fourSecure

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.idle
import com.garlenex.fourSecure.TestApp.latestDialog
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.screen
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDGattUpdateReceiver
import com.garlenex.fourSecure.drawerMenu.brpd.BackgroundService
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.drawerMenu.brpd.SampleGattAttributes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BrpdTest {
    @get:Rule val ends = TestApp.Ends()
    /**
     * Getters, not fields, so each use reads the current test's application and adapter.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * The one BRPD address used by brpd(), bind() and the assertions.
     */
    private val mac = "AA:BB:CC:00:11:22"
    /**
     * Mode 0 is MODE_PRIVATE; the tests read the consent flag and the per-MAC link flags from this
     * file.
     */
    private val prefs get() = app.getSharedPreferences("brpdsharedpreferences", 0)

    /** The phone: BLE, Bluetooth and GPS on, permissions given; BluetoothLeService bound through its LocalBinder. */
    private fun phone(grant: Boolean = true, btOn: Boolean = true, ble: Boolean = true) {
        // With ble false the BRPD screen toasts and finishes, as startupWithoutBleLeaves checks.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble)
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
        shadowOf(adapter).setEnabled(btOn)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A real BluetoothLeService's binder is registered for its component, so bindService for
        // it connects, and gattReleased can later see that connection go.
        val le = Robolectric.buildService(BluetoothLeService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java), le.onBind(Intent()))
    }

    /** A BRPD in range: advertising to the LE scanner, accepting a bond. */
    private fun brpd(): BluetoothDevice {
        val d = adapter.getRemoteDevice(mac)
        shadowOf(d).setName("BRPD-01")
        // Makes createBond on this device succeed.
        shadowOf(d).setCreatedBond(true)
        // Queued for the LE scanner, so a started scan reports this device with RSSI -60.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(d, null, -60, 0))
        return d
    }

    private fun store() = BRPDDatabaseHandler(app)
    /**
     * By default binds the test MAC to user demo, whose binds the screens are expected to list.
     */
    private fun bind(m: String = mac, user: String = "demo") = store().addBind(BRPDBindData(user, m, "BRPD-01", "0", 0))

    private fun openBrpd(main: Activity): Activity { main.click(R.id.brpd); return TestApp.follow(main) }
    /**
     * First child of the RecyclerView; the tests that use it expect a single row.
     */
    private fun row(a: Activity, list: Int): View = a.view<RecyclerView>(list).getChildAt(0)
    private fun openDetail(main: Activity): Activity { val list = openBrpd(main); row(list, R.id.paired_recycler_view).performClick(); return TestApp.follow(list) }

    /** Scan, tap the BRPD's row, and the system reports the bond. */
    private fun pair(screen: Activity, d: BluetoothDevice) {
        screen.click(R.id.scan_icon)
        row(screen, R.id.scan_recycler_view).performClick()
        // The bond report is sent by hand as an ACTION_BOND_STATE_CHANGED broadcast naming d;
        // idle() then lets the screen handle it.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d))
        idle()
    }

    /** Launches the screen [a] started, keeping its controller to pause or destroy it. */
    @Suppress("UNCHECKED_CAST")
    private fun startedBy(a: Activity) = TestApp.nextStarted(a).let { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup() }.also { idle() }

    /**
     * Released means no bound service connection is left and no BRPDGattUpdateReceiver is still
     * registered.
     */
    private fun gattReleased() = shadowOf(app).boundServiceConnections.isEmpty() &&
        shadowOf(app).registeredReceivers.none { it.broadcastReceiver is BRPDGattUpdateReceiver }

    /**
     * Reports a successful GATT state change for the device, then runs the posted work.
     */
    private fun connect(d: BluetoothDevice, state: Int) { shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state); idle() }

    @Test // BRPD-1
    fun startupAsksForLocationAndBluetooth() {
        val main = login()
        // Permissions and Bluetooth are withheld so that startup has to ask for both.
        phone(grant = false, btOn = false)
        val screen = openBrpd(main)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).nextStartedActivity.action)
        assertTrue(Manifest.permission.CALL_PHONE in shadowOf(screen).lastRequestedPermission.requestedPermissions)
        // Picked out by its message, since other dialogs may be showing too.
        val ask = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().first { "location permission" in shadowOf(it).message }
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Declining location ends the screen.
        assertTrue(screen.isFinishing)
    }

    @Test // BRPD-1, no BLE on the phone
    fun startupWithoutBleLeaves() {
        val main = login()
        phone(ble = false)
        val screen = openBrpd(main)
        assertEquals("Bluetooth LE is not supported", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test // BRPD-2
    fun rememberLoginConsentIsAskedUntilAllowed() {
        val main = login()
        phone()
        val screen = openBrpd(main)
        val ask = latestDialog() as AlertDialog
        assertEquals("Allow the app to remember your login information?", shadowOf(ask).message)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Yes stores save_user_id in the BRPD preferences.
        assertTrue(prefs.getBoolean("save_user_id", false))
        // Finished first, so the next openBrpd starts a fresh screen.
        screen.finish()
        openBrpd(main)
        // Passes only if the latest dialog is not showing, that is, no new consent dialog appeared
        // on the second visit.
        assertFalse(latestDialog()!!.isShowing)
    }

    @Test // BRPD-3
    fun pairedListShowsTheUsersStoredBinds() {
        val main = login()
        phone()
        bind()
        // A bind for another user and MAC, which the list must leave out.
        bind("AA:BB:CC:00:11:33", user = "sub1")
        val screen = openBrpd(main)
        // Only demo's bind, its name and MAC, appears.
        assertEquals("BRPD-01\n$mac\n", screen(screen.view(R.id.paired_recycler_view)))
    }

    @Test // BRPD-4
    fun scanListsTheBrpdFor15Seconds() {
        val main = login()
        phone()
        brpd()
        val screen = openBrpd(main)
        // With no binds stored the paired block is hidden.
        assertEquals(View.GONE, screen.view<View>(R.id.paired_block).visibility)
        screen.click(R.id.scan_icon)
        assertEquals("BRPD-01\n$mac\n", screen(screen.view(R.id.scan_recycler_view)))
        assertEquals(View.VISIBLE, screen.view<View>(R.id.scan_indicator).visibility)
        // After 15 s on the main looper the scan has ended: the scan icon is back and no scan
        // callback is left registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(View.VISIBLE, screen.view<View>(R.id.scan_icon).visibility)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test // BRPD-5
    fun tappingTheScannedBrpdBondsAndConnects() {
        val main = login()
        phone()
        val d = brpd()
        val screen = openBrpd(main)
        pair(screen, d)
        assertEquals(BluetoothDevice.BOND_BONDED, d.bondState)
        // After the bond the scan has stopped, and exactly one GATT connection was opened to the
        // device.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals(1, shadowOf(d).bluetoothGatts.size)
    }

    @Test // BRPD-4, BRPD-5: leaving the screen empties the scan list; closing it after a bond lets go of the GATT service
    fun leavingTheScreenClearsTheScanAndReleasesTheService() {
        val main = login()
        phone()
        val d = brpd()
        main.click(R.id.brpd)
        // Started through startedBy so the controller can pause and destroy it.
        val c = startedBy(main)
        c.get().click(R.id.scan_icon)
        assertEquals(1, c.get().view<RecyclerView>(R.id.scan_recycler_view).childCount)
        // Pausing and resuming, as when leaving and coming back, empties the scan list.
        c.pause().resume()
        assertEquals(0, c.get().view<RecyclerView>(R.id.scan_recycler_view).childCount)
        pair(c.get(), d)
        // Destroying the screen after a bond must unbind the service and unregister the GATT
        // receiver.
        c.pause().stop().destroy()
        assertTrue(gattReleased())
    }

    @Test // BRPD-9: closing the detail lets go of the GATT service
    fun closingTheDetailReleasesTheService() {
        val main = login()
        phone()
        brpd()
        bind()
        val list = openBrpd(main)
        row(list, R.id.paired_recycler_view).performClick()
        // The detail screen is destroyed through its controller, and then nothing may still hold
        // the service.
        startedBy(list).pause().stop().destroy()
        assertTrue(gattReleased())
    }

    @Test // BRPD-6
    fun firstConnectionBindsTheBrpdLocally() {
        val main = login()
        phone()
        val d = brpd()
        val screen = openBrpd(main)
        pair(screen, d)
        val gatt = shadowOf(d).bluetoothGatts.single()
        // The service the BRPD offers to discovery: a primary fff0 service with a notifying fff2
        // characteristic that carries the client-config descriptor.
        val chara = BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        chara.addDescriptor(BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), 0))
        val service = BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(chara)
        shadowOf(gatt).addDiscoverableService(service)
        connect(d, BluetoothProfile.STATE_CONNECTED)
        // On connect the app writes ENABLE_NOTIFICATION_VALUE to that descriptor to turn
        // notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        val done = latestDialog() as AlertDialog
        assertEquals("Pairing successful", shadowOf(done).title)
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming stores a bind for demo with the device's name and MAC, and the paired list
        // shows it.
        assertEquals(BRPDBindData("demo", mac, "BRPD-01", "0", 0), store().getBindByMac("demo", mac))
        assertEquals("BRPD-01\n$mac\n", screen(screen.view(R.id.paired_recycler_view)))
    }

    @Test // BRPD-6, a BRPD already bound
    fun reconnectingABoundBrpdAsksNothing() {
        val main = login()
        phone()
        bind()
        val d = brpd()
        val screen = openBrpd(main)
        pair(screen, d)
        connect(d, BluetoothProfile.STATE_CONNECTED)
        // A MAC already bound gets no dialog and no second bind row.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertEquals(1, store().getBindDatas("demo").size)
    }

    @Test // BRPD-9
    fun detailShowsTheBoundBrpd() {
        val main = login()
        phone()
        bind()
        val detail = openDetail(main)
        assertEquals("BRPD-01", detail.actionBar!!.title)
        assertEquals("demo", detail.text(R.id.name_text_view))
        assertEquals("BRPD", detail.text(R.id.area_type_text_view))
        assertEquals(mac, detail.text(R.id.device_id_text_view))
        assertTrue(detail.view<View>(R.id.forget).isShown)
        // A bound BRPD offers forget, not rebind.
        assertFalse(detail.view<View>(R.id.rebind).isShown)
    }

    @Test // BRPD-10
    fun detailShowsTheLinkAndReconnects() {
        val main = login()
        phone()
        val d = brpd()
        bind()
        val detail = openDetail(main)
        val button = detail.view<View>(R.id.btn_connect)
        // Hidden while the link is up; a disconnect shows it, and a tap reconnects the same GATT.
        assertEquals(View.GONE, button.visibility)
        connect(d, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(View.VISIBLE, button.visibility)
        detail.click(R.id.btn_connect)
        assertEquals(View.GONE, button.visibility)
        assertTrue(shadowOf(shadowOf(d).bluetoothGatts.single()).isConnected)
    }

    @Test // BRPD-12
    fun forgetAsksThenUnbondsAndRemoves() {
        val main = login()
        phone()
        val d = brpd()
        // Bonded first, so forgetting has a bond to remove.
        d.createBond()
        bind()
        val detail = openDetail(main)
        detail.click(R.id.forget)
        // Cancel leaves the bind in the store.
        latestDialog()!!.findViewById<View>(R.id.cancel_button).performClick()
        assertEquals(1, store().getBindDatas("demo").size)
        detail.click(R.id.forget)
        val confirm = latestDialog()!!
        assertEquals("Remove this device?", confirm.findViewById<TextView>(R.id.text3).text.toString())
        confirm.findViewById<View>(R.id.ok_button).performClick()
        // Confirming removes the bond, deletes the bind and closes the detail.
        assertEquals(BluetoothDevice.BOND_NONE, d.bondState)
        assertNull(store().getBindByMac("demo", mac))
        assertTrue(detail.isFinishing)
    }

    @Test // BRPD-14
    fun backgroundServiceKeepsTheBoundBrpdConnected() {
        login()
        phone()
        val d = brpd()
        bind()
        var started = shadowOf(app).nextStartedService
        // Takes started services in order until the BackgroundService intent, then runs that
        // service with it.
        while (started.component?.className != BackgroundService::class.java.name) started = shadowOf(app).nextStartedService
        Robolectric.buildService(BackgroundService::class.java, started).create().startCommand(0, 1)
        idle()
        connect(d, BluetoothProfile.STATE_CONNECTED)
        // The MAC's preference key is set once connected; after a drop it stays true, and the
        // service reconnects the same GATT.
        assertTrue(prefs.getBoolean(mac, false))
        connect(d, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(shadowOf(shadowOf(d).bluetoothGatts.single()).isConnected)
        assertTrue(prefs.getBoolean(mac, false))
    }

    @Test // BRPD-15
    fun gxMainLinksTheBoundBrpdAndRebondsOnLoss() {
        // Phone and bind are ready before login, so start-up finds the bound BRPD and opens one
        // GATT link.
        phone()
        val d = brpd()
        bind()
        login()
        assertEquals(1, shadowOf(d).bluetoothGatts.size)
        assertEquals(BluetoothDevice.BOND_NONE, d.bondState)
        connect(d, BluetoothProfile.STATE_DISCONNECTED)
        // A disconnect while unbonded makes the app bond again.
        assertEquals(BluetoothDevice.BOND_BONDED, d.bondState)
    }
}
