package com.garlenex.fourSecure

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Looper
import android.support.design.widget.TabLayout
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.follow
import com.garlenex.fourSecure.TestApp.latestDialog
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.screen
import com.garlenex.fourSecure.TestApp.server
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.type
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.allDevicesTab.DeviceListActivity
import com.garlenex.fourSecure.allDevicesTab.DeviceListFragment
import com.garlenex.fourSecure.camTab.IPCamDeviceDetailActivity
import com.garlenex.fourSecure.login.LoginActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.management.ManagementFactory
import java.time.Duration

/** DEVICES jobs: automation devices with the shutter warning, camera live view and doorbell call. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val srv = server()

    private fun panel(): JsonObject = srv.state().getAsJsonArray("panels")[0].asJsonObject

    private fun device(sid: String) = panel().getAsJsonArray("devices").map { it.asJsonObject }.first { it["sid"].asString == sid }

    private fun cam() = panel().getAsJsonArray("ipcams")[0].asJsonObject

    /** Automation tab → devices page, once the panel's devices are listed. */
    private fun devicesPage(main: MainActivity): ViewGroup {
        main.view<TabLayout>(R.id.tabs).getChildAt(1).performClick(); TestApp.idle()
        main.click(R.id.device_button)
        val list = main.view<ViewGroup>(R.id.recycler_view)
        assertTrue(waitFor { screen(list).contains("Patio Shutter") })
        return list
    }

    /** Presses a shutter button of the row named [name]. */
    private fun press(list: ViewGroup, name: String, button: Int) {
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name_text_view).text == name }.findViewById<View>(button).performClick()
        TestApp.idle()
    }

    /** The dialog shown now (not the request progress dialog). */
    private fun shown() = (latestDialog() as? AlertDialog)?.takeIf { it.isShowing && it !is ProgressDialog }

    private fun warning() = shown()?.takeIf { shadowOf(it).message?.toString() == RuntimeEnvironment.getApplication().getString(R.string.v2_mg_shutter_control_warning) }

    private fun back(a: Activity) { a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); TestApp.idle() }

    private fun decoding() = Thread.getAllStackTraces().keys.any { it.name == "P2PSession" && it.isAlive }

    @Test // DEVICES-9
    fun automationDevicesPageListsDevicesWithShutterControlsOnShuttersOnly() {
        val list = devicesPage(login())
        val s = screen(list)
        assertTrue(s.contains("Front Door\nArea 1 / Door contact") && s.contains("Zone 2\nArea 1 / IR"))
        val shown = (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.shutter_block).visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.name_text_view).text.toString() }
        assertEquals(listOf("Patio Shutter"), shown)
    }

    @Test // DEVICES-8
    fun shutterWarningIsAskedOnceThenControlsGoStraightToThePanel() {
        val list = devicesPage(login())
        press(list, "Patio Shutter", R.id.open_button)
        warning()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { device("zb-0007")["action"]?.asString == "open" })
        press(list, "Patio Shutter", R.id.close_button)
        assertTrue(warning() == null)
        assertTrue(waitFor { device("zb-0007")["action"]?.asString == "close" })
    }

    @Test // DEVICES-8: cancel sends nothing and asks again; another user is asked for the same shutter
    fun shutterWarningCancelAndOtherUser() {
        var list = devicesPage(login())
        press(list, "Patio Shutter", R.id.stop_button)
        warning()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        press(list, "Patio Shutter", R.id.stop_button)
        warning()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { device("zb-0007")["action"]?.asString == "stop" })
        list = devicesPage(login("sub1", "sub12345"))
        press(list, "Patio Shutter", R.id.stop_button)
        assertTrue(warning() != null)
    }

    @Test // DEVICES-10
    fun cameraRowOpensItsLiveViewAndBackLeaves() {
        val main = login()
        main.view<TabLayout>(R.id.tabs).getChildAt(3).performClick(); TestApp.idle()
        val list = main.view<ViewGroup>(R.id.recycler_view)
        assertTrue(waitFor { list.childCount == 1 })
        list.getChildAt(0).performClick(); TestApp.idle()
        val live = follow(main)
        assertEquals("Area 1 Zone 8", live.text(R.id.name_text_view))
        assertEquals(View.GONE, live.view<View>(R.id.call_block).visibility)
        back(live)
        assertTrue(live.isFinishing)
    }

    @Test // DEVICES-10: a doorbell call opens over the lock screen, is answered and hung up
    fun incomingCallIsAnsweredAndHungUp() {
        login()
        val app = RuntimeEnvironment.getApplication()
        val call = TestApp.launch(IPCamDeviceDetailActivity::class.java, IPCamDeviceDetailActivity.newIncomingCallIntent(app, "1", "8", false))
        assertTrue(call.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        call.click(R.id.answer_button)
        assertTrue(waitFor { call.view<View>(R.id.answer_button).visibility == View.GONE })
        assertEquals("answered", cam()["call_state"].asString)
        back(call)
        assertTrue(waitFor { call.isFinishing })
        assertEquals("idle", cam()["call_state"].asString)
    }

    @Test // DEVICES-11
    fun liveViewDecodesOnItsOwnThreadUntilClosed() {
        login()
        val app = RuntimeEnvironment.getApplication()
        val live = TestApp.launch(IPCamDeviceDetailActivity::class.java, IPCamDeviceDetailActivity.newIntent(app, "1", "8", "00:1D:94:0C:00:01"))
        assertTrue(waitFor { decoding() })
        val t = Thread.getAllStackTraces().keys.first { it.name == "P2PSession" }
        val mx = ManagementFactory.getThreadMXBean()
        val c0 = mx.getThreadCpuTime(t.id); Thread.sleep(1000); val c1 = mx.getThreadCpuTime(t.id)
        println("SCRATCH decoder cpu ms/s: " + (c1 - c0) / 1_000_000)
        back(live)
        assertTrue(waitFor { !decoding() })
    }

    // ------------- SCRATCH (gated jobs followed; deleted before hand-over)

    @Test
    fun scratchLearning() {
        login()
        val a = TestApp.launch(DeviceListActivity::class.java)
        val list = a.view<ViewGroup>(R.id.recycler_view)
        assertTrue(waitFor { screen(list).contains("Zone 6") })
        println("SCRATCH learning list: " + screen(list).replace("\n", " | ") + " learning=" + panel()["learning"])
        list.getChildAt(0).performClick(); TestApp.idle()
        a.type(R.id.device_name_edit_text, "Hall Smoke")
        a.click(R.id.save_button)
        assertTrue(waitFor { shown() != null })
        println("SCRATCH edit result: " + shadowOf(shown()!!).message)
        shown()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        println("SCRATCH finishing=" + a.isFinishing + " name=" + device("zb-0006")["name"])
        val b = TestApp.launch(DeviceListActivity::class.java)
        assertTrue(waitFor { panel()["learning"].asString == "1" })
        b.click(R.id.done_button)
        assertTrue(waitFor { b.isFinishing })
        println("SCRATCH done learning=" + panel()["learning"])
    }

    @Test
    fun scratchLearningTimeout() {
        login()
        val c = Robolectric.buildActivity(DeviceListActivity::class.java).create()
        TestApp.idle()
        val f = c.get().supportFragmentManager.fragments.first { it is DeviceListFragment } as DeviceListFragment
        f.mUpdateTimer.timeoutMs = 1500; f.mRefreshAnimationTimer.timeoutMs = 1500
        c.start().resume()
        assertTrue(waitFor { shown() != null })
        println("SCRATCH timeout: " + shadowOf(shown()!!).message)
        shown()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        println("SCRATCH timeout finishing=" + c.get().isFinishing)
    }

    @Test
    fun scratchZ1() {
        server()
        val login = TestApp.launch(LoginActivity::class.java)
        login.type(R.id.username_text_field, "demo"); login.type(R.id.password_text_field, "demo1234"); login.click(R.id.submit_button)
        val i = TestApp.nextStarted(login)
        GlobalInfo.sXML_Version = 9
        i.putExtra(GlobalInfo.BUNDLE_STRING_FW_VERSION, "Z1 1.0")
        val main = TestApp.launch(MainActivity::class.java, i)
        assertTrue(waitFor { main.findViewById<TextView>(R.id.mode_text_view)?.text == "disarm" })
        println("SCRATCH z1 screen: " + screen(main.window.decorView).replace("\n", " | "))
        println("SCRATCH add visible=" + main.view<View>(R.id.add_button).visibility)
        for (pin in listOf("0000", "2580")) {
            main.click(R.id.arm_button)
            val d = latestDialog()!!
            d.findViewById<EditText>(R.id.pin_code_edit_text).setText(pin)
            d.findViewById<View>(R.id.ok_button).performClick()
            waitFor(1500) { false }
            println("SCRATCH pin $pin mode=" + panel().getAsJsonArray("areas")[0].asJsonObject["mode"] + " dialog=" + (latestDialog() as? AlertDialog)?.let { shadowOf(it).message } + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        }
        val counts = ArrayList<String>()
        val end = System.currentTimeMillis() + 7000
        while (System.currentTimeMillis() < end && main.view<View>(R.id.loding_block).visibility == View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50)
            counts.add(main.text(R.id.countdown_text))
        }
        waitFor(1000) { false }
        println("SCRATCH countdown " + counts.distinct() + " block=" + main.view<View>(R.id.loding_block).visibility + " mode=" + main.text(R.id.mode_text_view))
    }
}
