/*
 * Tests the automation devices list, the one-time shutter warning, camera live view and doorbell
 * calls. Helpers read the first panel of the server's JSON state afresh on each call, so a command
 * the app sends shows up as a changed field on a device or camera. Other helpers move between
 * tabs, press a button in a named row, and pick out the warning dialog by its message text. A
 * typical test logs in, opens the page, acts, then waits for the server state or the activity to
 * change.
 */
package com.garlenex.fourSecure

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.support.design.widget.TabLayout
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.follow
import com.garlenex.fourSecure.TestApp.latestDialog
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.screen
import com.garlenex.fourSecure.TestApp.server
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.camTab.IPCamDeviceDetailActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DEVICES jobs: automation devices with the shutter warning, camera live view and doorbell call. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @get:Rule val ends = TestApp.Ends()
    /**
     * The server handle is taken once per test instance, and JUnit builds a new instance for each
     * test method. Tests read its state through the helpers below.
     */
    private val srv = server()

    /**
     * Reads the server state again on every call, so later commands are seen.
     */
    private fun panel(): JsonObject = srv.state().getAsJsonArray("panels")[0].asJsonObject

    /**
     * first throws if no device has this sid, which fails the test.
     */
    private fun device(sid: String) = panel().getAsJsonArray("devices").map { it.asJsonObject }.first { it["sid"].asString == sid }

    /**
     * Returns the first camera of the first panel, the one the live-view and call tests use.
     */
    private fun cam() = panel().getAsJsonArray("ipcams")[0].asJsonObject

    /** Automation tab → devices page, once the panel's devices are listed. */
    private fun devicesPage(main: MainActivity): ViewGroup {
        // Clicks the tab at index 1 and idles, so the page switch runs before device_button is
        // looked up.
        main.view<TabLayout>(R.id.tabs).getChildAt(1).performClick(); TestApp.idle()
        main.click(R.id.device_button)
        val list = main.view<ViewGroup>(R.id.recycler_view)
        // The shutter row appearing shows that the panel's device list has come from the server.
        assertTrue(waitFor { screen(list).contains("Patio Shutter") })
        return list
    }

    /** Presses a shutter button of the row named [name]. */
    private fun press(list: ViewGroup, name: String, button: Int) {
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name_text_view).text == name }.findViewById<View>(button).performClick()
        // Idling runs the work the click posted, so a warning dialog or a request is under way
        // before the caller checks.
        TestApp.idle()
    }

    /** The dialog shown now (not the request progress dialog). */
    private fun shown() = (latestDialog() as? AlertDialog)?.takeIf { it.isShowing && it !is ProgressDialog }

    /**
     * Matches the warning by comparing its message with the string resource. Any other dialog, or
     * none at all, gives null.
     */
    private fun warning() = shown()?.takeIf { shadowOf(it).message?.toString() == RuntimeEnvironment.getApplication().getString(R.string.v2_mg_shutter_control_warning) }

    /**
     * Sends a back key-down straight to the activity, then idles so that finishing and teardown
     * run.
     */
    private fun back(a: Activity) { a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); TestApp.idle() }

    /**
     * Live decoding counts as running while any live thread is named "P2PSession". This scans all
     * threads in the process.
     */
    private fun decoding() = Thread.getAllStackTraces().keys.any { it.name == "P2PSession" && it.isAlive }

    @Test // DEVICES-9
    fun automationDevicesPageListsDevicesWithShutterControlsOnShuttersOnly() {
        val list = devicesPage(login())
        val s = screen(list)
        // Each row's text is the device name, a newline, then "area / type".
        assertTrue(s.contains("Front Door\nArea 1 / Door contact") && s.contains("Zone 2\nArea 1 / IR"))
        val shown = (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.shutter_block).visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.name_text_view).text.toString() }
        // Of all the rows, only the shutter shows the shutter controls.
        assertEquals(listOf("Patio Shutter"), shown)
    }

    @Test // DEVICES-8
    fun shutterWarningIsAskedOnceThenControlsGoStraightToThePanel() {
        val list = devicesPage(login())
        press(list, "Patio Shutter", R.id.open_button)
        // The first press asks for the warning. Confirming it sends the open command.
        warning()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The Patio Shutter press is recorded on the server as device zb-0007.
        assertTrue(waitFor { device("zb-0007")["action"]?.asString == "open" })
        press(list, "Patio Shutter", R.id.close_button)
        // A second press shows no warning, because the confirmation is remembered.
        assertTrue(warning() == null)
        assertTrue(waitFor { device("zb-0007")["action"]?.asString == "close" })
    }

    @Test // DEVICES-8: cancel sends nothing and asks again; another user is asked for the same shutter
    fun shutterWarningCancelAndOtherUser() {
        var list = devicesPage(login())
        press(list, "Patio Shutter", R.id.stop_button)
        // Cancelling sends nothing, so the next press must ask again.
        warning()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        press(list, "Patio Shutter", R.id.stop_button)
        warning()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { device("zb-0007")["action"]?.asString == "stop" })
        // Logging in again as sub1 reloads the list. The warning shows again because one user's
        // confirmation does not cover another user.
        list = devicesPage(login("sub1", "sub12345"))
        press(list, "Patio Shutter", R.id.stop_button)
        assertTrue(warning() != null)
    }

    @Test // DEVICES-10
    fun cameraRowOpensItsLiveViewAndBackLeaves() {
        val main = login()
        // Clicks the tab at index 3, whose list holds the panel's single camera.
        main.view<TabLayout>(R.id.tabs).getChildAt(3).performClick(); TestApp.idle()
        val list = main.view<ViewGroup>(R.id.recycler_view)
        assertTrue(waitFor { list.childCount == 1 })
        list.getChildAt(0).performClick(); TestApp.idle()
        // follow opens the activity that the row click started.
        val live = follow(main)
        assertEquals("Area 1 Zone 8", live.text(R.id.name_text_view))
        // An ordinary live view hides the call controls.
        assertEquals(View.GONE, live.view<View>(R.id.call_block).visibility)
        back(live)
        assertTrue(live.isFinishing)
    }

    @Test // DEVICES-10: a doorbell call opens over the lock screen, is answered and hung up
    fun incomingCallIsAnsweredAndHungUp() {
        login()
        val app = RuntimeEnvironment.getApplication()
        // The identifiers "1" and "8" match the camera shown as "Area 1 Zone 8".
        val call = TestApp.launch(IPCamDeviceDetailActivity::class.java, IPCamDeviceDetailActivity.newIncomingCallIntent(app, "1", "8", false))
        // Checks the flag bit that lets the window show over the lock screen.
        assertTrue(call.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        call.click(R.id.answer_button)
        assertTrue(waitFor { call.view<View>(R.id.answer_button).visibility == View.GONE })
        // Answering sets the camera's call_state on the server to "answered".
        assertEquals("answered", cam()["call_state"].asString)
        back(call)
        assertTrue(waitFor { call.isFinishing })
        // Going back hangs up, and the server's call_state returns to "idle".
        assertEquals("idle", cam()["call_state"].asString)
    }

    @Test // DEVICES-10: a call the server does not know is not answered, and hanging up still closes the page
    fun unknownDoorbellCallStillCloses() {
        login()
        val app = RuntimeEnvironment.getApplication()
        val call = TestApp.launch(IPCamDeviceDetailActivity::class.java, IPCamDeviceDetailActivity.newIncomingCallIntent(app, "1", "9", false))
        call.click(R.id.answer_button)
        // The progress dialog being dismissed means the reply to the answer request has arrived.
        assertTrue(waitFor { latestDialog() is ProgressDialog && !latestDialog()!!.isShowing })
        // The answer button stays visible because the answer did not take effect.
        assertEquals(View.VISIBLE, call.view<View>(R.id.answer_button).visibility)
        back(call)
        assertTrue(waitFor { call.isFinishing })
    }

    @Test // DEVICES-11
    fun liveViewDecodesOnItsOwnThreadUntilClosed() {
        login()
        val app = RuntimeEnvironment.getApplication()
        val live = TestApp.launch(IPCamDeviceDetailActivity::class.java, IPCamDeviceDetailActivity.newIntent(app, "1", "8", "00:1D:94:0C:00:01"))
        // Opening live view starts the decoding thread.
        assertTrue(waitFor { decoding() })
        back(live)
        // Closing the page ends that thread.
        assertTrue(waitFor { !decoding() })
    }
}
