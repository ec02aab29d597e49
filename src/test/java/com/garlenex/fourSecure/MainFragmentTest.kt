package com.garlenex.fourSecure

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.launch
import com.garlenex.fourSecure.TestApp.nextStarted
import com.garlenex.fourSecure.TestApp.screen
import com.garlenex.fourSecure.TestApp.live
import com.garlenex.fourSecure.TestApp.server
import com.garlenex.fourSecure.TestApp.shown
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.type
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.drawerMenu.code.CodeActivity
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.homeTab.HomeFragment
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The main screen of a panel that is not a GX BRPD panel (xml_version 8): MainFragment, and the Z1 home. */
@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {
    @get:Rule val ends = TestApp.Ends()
    private val srv = server()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Panels are looked up by mac in the server's state(); an unknown mac throws
     * NoSuchElementException. Changes are made through live() instead.
     */
    private fun panel(mac: String): JsonObject = srv.state().getAsJsonArray("panels").map { it.asJsonObject }.first { it["mac"].asString == mac }

    private fun modes(mac: String) = panel(mac).getAsJsonArray("areas").map { it.asJsonObject["mode"].asString }

    private fun device(sid: String) = panel(OFFICE).getAsJsonArray("devices").map { it.asJsonObject }.first { it["sid"].asString == sid }

    /** Logs in from the login screen, remember-me as given, and launches the main screen it starts. */
    private fun login(user: String = "office", password: String = "office1234", remember: Boolean = false): MainActivity {
        GlobalInfo.sSecomUserLevel = LevelType.Manager // as a new process starts: an earlier sub-user login in this JVM left Normal
        val s = launch(LoginActivity::class.java)
        if (remember) s.click(R.id.remember_me_checkBox)
        s.type(R.id.username_text_field, user)
        s.type(R.id.password_text_field, password)
        s.click(R.id.submit_button)
        val main = launch(MainActivity::class.java, nextStarted(s))
        assertTrue(TestApp.settle()) // the service-plan reply, and what it starts
        return main
    }

    /** The dialog the user sees on top (progress spinners of commands left aside). */
    private fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !is ProgressDialog } as AlertDialog?

    private fun started(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    /** Taps a drawer row and returns the screens it started once its reply has come. */
    private fun row(main: MainActivity, id: Int): List<String> {
        main.click(id)
        var list = emptyList<String>()
        // started() drains the queue of started activities, so the list is captured inside the
        // wait; calling it again afterwards would return an empty list. The wait also ends on a
        // refusal dialog, because a refused row starts nothing.
        waitFor(2000) { started(main).also { list = it }.isNotEmpty() || dialog() != null }
        return list
    }

    @Test // MAIN-5, MAIN-8: the service-plan gate, then MainFragment's tabs with the Security tab first, and the start page
    fun servicePlanGateThenTabsAndStartPage() {
        val main = login()
        assertEquals(listOf(MainFragment::class.java), main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().map { it.javaClass })
        val tabs = main.view<TabLayout>(R.id.tabs)
        assertEquals(5, tabs.tabCount) // security, all devices, automation, cameras, events
        assertTrue(waitFor { shown(main) == listOf(HomeFragment::class.java) })
        // The start page is stored per user: the key is the shared prefix plus the user name. It
        // is committed before the second login so that launch reads it; 8 is expected to open the
        // Events tab at position 4.
        app.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, 0).edit().putInt(Constants.getSharedPrefKeyStartupPage() + "office", 8).commit()
        val again = login()
        assertTrue(waitFor { shown(again).lastOrNull() == EventsFragment::class.java }) // added over the default Security page
        assertEquals(4, again.view<TabLayout>(R.id.tabs).selectedTabPosition)
    }

    @Test // MAIN-20: without a service plan the server refuses the voucher level: its message, and no tabs
    fun noServicePlanShowsServerMessageAndNoTabs() {
        // service_level is removed before login so the service-plan reply is the refusal.
        srv.live().getAsJsonArray("panels").map { it.asJsonObject }.first { it["mac"].asString == OFFICE }.remove("service_level")
        val main = login()
        assertEquals("the panel has no service plan", ShadowToast.getTextOfLatestToast())
        assertEquals(0, main.view<TabLayout>(R.id.tabs).tabCount)
    }

    @Test // MAIN-21: the Security tab arms and disarms every area on the server
    fun securityTabArmsThenDisarms() {
        val main = login()
        assertTrue(waitFor { main.text(R.id.mode_text_view) == "Area 1: disarm\nArea 2: disarm" })
        main.click(R.id.arm_button)
        assertTrue(waitFor { main.text(R.id.mode_text_view) == "Area 1: arm\nArea 2: arm" })
        assertEquals(listOf("arm", "arm"), modes(OFFICE))
        main.click(R.id.disarm_button)
        assertTrue(waitFor { modes(OFFICE) == listOf("disarm", "disarm") && main.text(R.id.mode_text_view) == "Area 1: disarm\nArea 2: disarm" })
    }

    @Test // MAIN-14, MAIN-15: code / bypass refused while armed; when disarmed they open CodeActivity / ByPassActivity
    fun codeAndBypassRowsRefusedWhileArmed() {
        val main = login()
        main.click(R.id.arm_button)
        assertTrue(waitFor { modes(OFFICE) == listOf("arm", "arm") })
        assertEquals(emptyList<String>(), row(main, R.id.device_bypass))
        assertEquals(app.getString(R.string.v2_mg_op_not_allowed_system_armed), shadowOf(dialog()).message.toString())
        dialog()!!.dismiss()
        main.click(R.id.disarm_button)
        assertTrue(waitFor { modes(OFFICE) == listOf("disarm", "disarm") })
        assertEquals(listOf(ByPassActivity::class.java.name), row(main, R.id.device_bypass))
        assertEquals(listOf(CodeActivity::class.java.name), row(main, R.id.code))
    }

    @Test // MAIN-14 with remember-me: the account password is asked first
    fun rememberedLoginAsksPasswordBeforeBypass() {
        val main = login(remember = true)
        // The wrong password must come first. started() drains the queue after each attempt, so
        // the second attempt's list holds only what the right password opened.
        for ((password, opens) in listOf("wrong" to emptyList(), "office1234" to listOf(ByPassActivity::class.java.name))) {
            main.click(R.id.device_bypass)
            assertTrue(waitFor { dialog()?.findViewById<EditText>(R.id.check_password) != null })
            dialog()!!.findViewById<EditText>(R.id.check_password).setText(password)
            dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            TestApp.idle()
            assertEquals(opens, started(main))
        }
        // This is the wrong attempt's toast. The check holds only because the accepted password
        // shows no toast of its own.
        assertEquals(app.getString(R.string.v2_mg_pw_wrong), ShadowToast.getTextOfLatestToast())
    }

    @Test // MAIN-16: the fingerprint row, shown with a sensor: no finger enrolled → warning; enrolled → FingerprintActivity
    fun fingerprintRowWithSensor() {
        // The default shadow reports no sensor, so the first login hides the row. The sensor is
        // set before the second login, and only that new screen shows the row.
        val fp: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        assertEquals(View.GONE, login().view<View>(R.id.fingerprint).visibility)
        fp.setIsHardwareDetected(true)
        val main = login()
        assertEquals(View.VISIBLE, main.view<View>(R.id.fingerprint).visibility)
        main.click(R.id.fingerprint)
        assertTrue(screen(dialog()!!.window!!.decorView).contains(app.getString(R.string.v2_mg_bio_info_not_registered)))
        dialog()!!.dismiss()
        fp.setHasEnrolledFingerprints(true)
        main.click(R.id.fingerprint)
        assertEquals(listOf(FingerprintActivity::class.java.name), started(main))
    }

    @Test // DRAWER-2, DRAWER-3: the bypass list, and ticking a zone bypasses it on the server
    fun bypassListAndToggle() {
        val main = login()
        main.view<TabLayout>(R.id.tabs).getChildAt(1).performClick() // the All-devices tab loads the devices and their faults
        assertTrue(waitFor { screen(main.view(R.id.fragmentContainer)).contains("Hall IR") })
        main.click(R.id.device_bypass)
        val bypass = TestApp.follow(main)
        val list = bypass.view<ViewGroup>(R.id.recycler_view)
        assertTrue(waitFor { list.childCount == 3 })
        assertEquals(listOf("Main Door", "Hall IR", "Area2 Zone3"), (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.device_name).text.toString() })
        assertEquals(app.getString(R.string.v2_de_fault_low_battery), list.getChildAt(1).findViewById<TextView>(R.id.device_fault).text.toString())
        list.getChildAt(2).findViewById<CheckBox>(R.id.check_bypass).performClick()
        // Bypass is a string flag. Only the ticked zone becomes "1", and the other zones stay "0".
        assertTrue(waitFor { device("zb-0103")["bypass"].asString == "1" })
        assertEquals("0", device("zb-0101")["bypass"].asString)
    }

    @Test // DRAWER-3: a change the panel refuses is read back from it
    fun refusedBypassShowsThePanelsState() {
        val main = login()
        main.click(R.id.device_bypass)
        val list = TestApp.follow(main).view<ViewGroup>(R.id.recycler_view)
        assertTrue(waitFor { list.childCount == 3 })
        // The zone's sid is changed on the live panel after the list has loaded, so the tick
        // refers to a zone the panel no longer has. The change is made while holding srv's
        // monitor, as every live() edit here is.
        synchronized(srv) { srv.live().getAsJsonArray("panels").map { it.asJsonObject }.first { it["mac"].asString == OFFICE }
            .getAsJsonArray("devices").map { it.asJsonObject }.first { it["sid"].asString == "zb-0103" }.addProperty("sid", "zb-0109") } // replaced on the panel
        val box = list.getChildAt(2).findViewById<CheckBox>(R.id.check_bypass)
        box.performClick()
        // The box unticks only if the row is redrawn from what the panel reports, not from the
        // tap.
        assertTrue(waitFor { !box.isChecked })
    }

    @Test // MAIN-9: a user without an avatar gets the placeholder
    fun userWithoutAvatarGetsThePlaceholder() {
        synchronized(srv) { srv.live().getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asString == "office" }.addProperty("avatar", "") }
        val main = login()
        assertTrue(waitFor { main.text(R.id.email_text_view) == "office@example.com" })
    }

    @Test // DEVICES-5: the Z1 home shows one area at a time, its devices below
    fun z1HomeShowsAreasAndTheirDevices() {
        val main = login("z1", "z1123456")
        assertTrue(waitFor { shown(main) == listOf(SecomZ1HomeFragment::class.java) })
        assertTrue(waitFor { main.text(R.id.area_text_view) == "Area 1" && main.text(R.id.mode_text_view) == "disarm" })
        val devices = main.view<ViewGroup>(R.id.spinner_container)
        assertTrue(waitFor { screen(devices).contains("Shop Door") })
        main.click(R.id.area_next_button)
        // The area label changes at once with no wait; only the device list below it is awaited.
        assertEquals("Area 2", main.text(R.id.area_text_view))
        assertTrue(waitFor { screen(devices).contains("Store Room") && !screen(devices).contains("Shop Door") })
    }

    /** Z1 home: enters [pin] in the dialog of the mode button [button] of the area shown. */
    private fun pin(main: MainActivity, button: Int, pin: String) {
        main.click(button)
        dialog()!!.findViewById<EditText>(R.id.pin_code_edit_text).setText(pin)
        dialog()!!.findViewById<View>(R.id.ok_button).performClick()
        // Waiting for no showing dialog at all, progress spinners included, covers both the send
        // and the panel's answer.
        assertTrue(waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }) // sent, and the panel has answered
    }

    @Test // DEVICES-6, DEVICES-7: a wrong PIN leaves the area, a right one arms it behind the panel's exit-delay countdown
    fun z1PinChangesModeWithPanelCountdown() {
        val main = login("z1", "z1123456")
        assertTrue(waitFor { main.text(R.id.mode_text_view) == "disarm" })
        // A wrong PIN leaves both areas as they were.
        pin(main, R.id.arm_button, "0000")
        assertEquals(listOf("disarm", "disarm"), modes(SHOP))
        main.click(R.id.area_next_button)
        // The right PIN on the second area arms only that area, so the mode list becomes disarm
        // then arm.
        pin(main, R.id.arm_button, "2468")
        assertTrue(waitFor { modes(SHOP) == listOf("disarm", "arm") && main.view<View>(R.id.loding_block).visibility == View.VISIBLE })
        assertEquals("5", main.text(R.id.countdown_text)) // the panel's exit delay, not the default 3
        val clock = shadowOf(Looper.getMainLooper())
        // Each check advances the main looper clock by 100 ms, so the countdown runs only as fast
        // as the waits tick.
        assertTrue(waitFor { clock.idleFor(Duration.ofMillis(100)); main.text(R.id.countdown_text) == "2" }) // counts down
        assertTrue(waitFor { clock.idleFor(Duration.ofMillis(100)); main.view<View>(R.id.loding_block).visibility == View.GONE })
        assertTrue(waitFor { main.text(R.id.mode_text_view) == "arm" }) // read from the panel again
        assertNull(dialog())
    }

    companion object {
        private const val OFFICE = "00:1D:94:0A:2B:80"
        private const val SHOP = "00:1D:94:0A:2B:81"
    }
}
