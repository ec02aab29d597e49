/*
 * Drives the drawer's screens under Robolectric and checks each outcome twice: on the screen, and
 * in the server's state read back through user() and device(). Every test starts from one of
 * TestApp's logins, then clicks views, fills dialogs and asserts the result of waitFor. The dialog
 * helpers go through shown(), so a command's progress spinner is never the dialog a test types
 * into or confirms. openUserInfo() fixes an order of login, profile, screen, first rows and
 * settle, so later reads of server state are not raced by the screen's own opening requests.
 */
package com.garlenex.fourSecure

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.android.volley.RequestQueue
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.follow
import com.garlenex.fourSecure.TestApp.live
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.server
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.type
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.drawerMenu.SetDeviceNameActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @get:Rule val ends = TestApp.Ends()
    /** The server stand-in; login() resets this same instance, state() reads it without a reset. */
    private val srv = server()

    /** Clicks a row of the main screen's drawer and launches the screen it starts. */
    private fun drawer(main: MainActivity, row: Int) = main.view<View>(row).performClick().let { follow(main) }

    /**
     * Looks a user up by id in a fresh snapshot of server state and returns null when none
     * matches, which is how deletion (deleteSubUser) and refused creation (the kid account) are
     * asserted.
     */
    private fun user(id: String): JsonObject? =
        srv.state().getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it["id"].asString == id }

    /**
     * Reads only the first panel's devices; first() throws when no device has the sid, so a
     * missing device fails the test instead of giving null.
     */
    private fun device(sid: String): JsonObject =
        srv.state().getAsJsonArray("panels")[0].asJsonObject.getAsJsonArray("devices").map { it.asJsonObject }.first { it["sid"].asString == sid }

    /**
     * Collects the id text of every row under slave_accounts in display order, so the tests' list
     * comparisons also check order: after nana is added, the expected list is sub1, locked, nana,
     * with the new account last.
     */
    private fun rows(a: Activity) = a.view<ViewGroup>(R.id.slave_accounts).let { g ->
        (0 until g.childCount).map { (g.getChildAt(it).findViewById<TextView>(R.id.id_text_view)).text.toString() } }

    /** The dialog the user sees on top (progress spinners of commands left aside). */
    private fun shown() = ShadowDialog.getShownDialogs().last { it.isShowing && it !is ProgressDialog } as AlertDialog

    /**
     * Looks the dialog up again on each call, so when one dialog closes and another opens, as with
     * editSubUser's menu followed by its form, it presses the positive button of the newer one.
     */
    private fun dialogButton() = shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Reads the newest toast without waiting; tests read it directly only after checks the screen
     * makes before any request, and poll it with waitFor when a server answer produces it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Logs in and waits until the drawer header shows the user's profile (USER_INFO has come). */
    private fun loginReady() = login().also { m -> assertTrue(waitFor { m.text(R.id.email_text_view) == "demo@example.com" }) }

    /**
     * Order matters here. The profile must have arrived before the screen opens, the account rows
     * must be filled, and settle() must let the screen's opening requests finish. Only then does a
     * later user() read or toast check see just what the test itself caused.
     */
    private fun openUserInfo(): Activity {
        loginReady()
        val ui = TestApp.launch(UserInfoActivity::class.java)
        assertTrue(waitFor { ui.text(R.id.userid_text_view) == "demo" && rows(ui).isNotEmpty() })
        assertTrue(TestApp.settle()) // the date format the spinner posts on its first layout has been answered too
        return ui
    }

    @Test
    fun aboutShowsPanelInfo() {
        // Plain login() is enough here. The MAC field is polled because it fills only once the
        // panel info arrives, and the remaining fields are then read at once; endsWith leaves room
        // for any label before the version.
        val about = drawer(login(), R.id.about)
        assertTrue(waitFor { about.text(R.id.mac_text_view) == "00:1D:94:0A:2B:3C" })
        assertEquals("0001", about.text(R.id.report_text_view))
        assertEquals("Garlenex Demo Dealer", about.text(R.id.dealer_text_view))
        assertTrue(about.text(R.id.version_text_view).endsWith(" 1.8.55.1"))
    }

    @Test
    fun gxDrawerHidesGatedRows() {
        // For this account, six rows must be shown and four hidden; every row named is checked by
        // its own visibility.
        val main = login()
        for (id in listOf(R.id.user_info, R.id.notification_setting, R.id.smartalert_setting, R.id.startup, R.id.reporting, R.id.about))
            assertEquals(View.VISIBLE, main.view<View>(id).visibility)
        for (id in listOf(R.id.code, R.id.device_bypass, R.id.panel_management, R.id.service))
            assertEquals(View.GONE, main.view<View>(id).visibility)
    }

    @Test
    fun renameDeviceChangesServerName() {
        login()
        // Builds the intent the screen expects by hand: the current name is empty, so the typed
        // name cannot equal it, and the sid picks the server device that the final assertion
        // reads.
        val i = android.content.Intent(RuntimeEnvironment.getApplication(), SetDeviceNameActivity::class.java)
            .putExtra(SetDeviceNameActivity.EXTRA_DEVICE_NAME, "").putExtra(SetDeviceNameActivity.EXTRA_DEVICE_AREA, "1")
            .putExtra(SetDeviceNameActivity.EXTRA_DEVICE_ZONE, "2").putExtra(SetDeviceNameActivity.EXTRA_DEVICE_SID, "zb-0002")
        val a = TestApp.launch(SetDeviceNameActivity::class.java, i)
        a.type(R.id.device_name_edit_text, "Hall PIR")
        a.click(R.id.save_button)
        // Finishing is the sign that the save was answered; only after it is the server's name
        // read.
        assertTrue(waitFor { a.isFinishing })
        assertEquals("Hall PIR", device("zb-0002")["name"].asString)
    }

    @Test
    fun renameDeviceRefusesBlankOrSameName() {
        login()
        // Saving without typing must give the name-exists toast, and clearing the field must give
        // the blank toast. Both are read right after the click, without waiting, and neither
        // attempt may finish the screen or change the server's name.
        val i = android.content.Intent(RuntimeEnvironment.getApplication(), SetDeviceNameActivity::class.java)
            .putExtra(SetDeviceNameActivity.EXTRA_DEVICE_NAME, "Front Door").putExtra(SetDeviceNameActivity.EXTRA_DEVICE_SID, "zb-0001")
        val a = TestApp.launch(SetDeviceNameActivity::class.java, i)
        a.click(R.id.save_button)
        assertEquals(a.getString(R.string.v2_mg_name_exists_try_another), toast())
        a.type(R.id.device_name_edit_text, "")
        a.click(R.id.save_button)
        assertEquals(a.getString(R.string.v2_mg_required_cannot_be_blank), toast())
        assertFalse(a.isFinishing)
        assertEquals("Front Door", device("zb-0001")["name"].asString)
    }

    @Test
    fun userInfoListsAccounts() {
        // Opened from the drawer after loginReady(). The user id is still polled, then the email,
        // the phone and the two sub-accounts are read in server order.
        val ui = drawer(loginReady(), R.id.user_info)
        assertTrue(waitFor { ui.text(R.id.userid_text_view) == "demo" })
        assertEquals("demo@example.com", ui.text(R.id.email_editText))
        assertEquals("0912345678", ui.text(R.id.phone_editText))
        assertEquals(listOf("sub1", "locked"), rows(ui))
    }

    @Test
    fun subUserSeesNoAccountList() {
        // A sub-account logs in with its own credentials; its screen shows its own email but hides
        // the account-list block and adds no rows to it.
        login("sub1", "sub12345")
        val ui = TestApp.launch(UserInfoActivity::class.java)
        assertTrue(waitFor { ui.text(R.id.email_editText) == "sub1@example.com" })
        assertEquals(View.GONE, ui.view<View>(R.id.account_list_block).visibility)
        assertTrue(rows(ui).isEmpty())
    }

    @Test
    fun changeOwnEmail() {
        val ui = openUserInfo()
        // Tapping the email field opens an edit dialog rather than editing in place. The new
        // address is typed into the dialog's own field, confirmed, then checked on the screen and
        // under the server's mail_address key.
        ui.click(R.id.email_editText)
        shown().findViewById<EditText>(R.id.email_editText).setText("me@home.tw")
        dialogButton()
        assertTrue(waitFor { ui.text(R.id.email_editText) == "me@home.tw" })
        assertEquals("me@home.tw", user("demo")!!["mail_address"].asString)
    }

    @Test
    fun setDateFormat() {
        val ui = openUserInfo()
        // Selecting position 2 must reach both the server and the in-memory GlobalInfo.sUserInfo;
        // both are polled in one condition because either may lag.
        ui.view<Spinner>(R.id.date_format_spinner).setSelection(2)
        assertTrue(waitFor { user("demo")!!["date_format"].asInt == 2 && GlobalInfo.sUserInfo.mDateFormat == 2 })
    }

    @Test
    fun addSubUser() {
        val ui = openUserInfo()
        // The add dialog has id, password and email fields. On confirm the new account is listed
        // last, and the server stores its password as typed, with master set to the string "0".
        ui.click(R.id.add_slave_user_button)
        val d = shown()
        d.findViewById<EditText>(R.id.userid_editText).setText("nana")
        d.findViewById<EditText>(R.id.password_editText).setText("nana5678")
        d.findViewById<EditText>(R.id.email_editText).setText("nana@home.tw")
        dialogButton()
        assertTrue(waitFor { rows(ui) == listOf("sub1", "locked", "nana") })
        assertEquals("nana5678", user("nana")!!["password"].asString)
        assertEquals("0", user("nana")!!["master"].asString)
    }

    @Test
    fun addSubUserRefusesTakenNameAndBadEmail() {
        // Two refusals in turn. A malformed email is rejected by the screen at once and leaves the
        // dialog open, so it is dismissed by hand before the dialog is reopened. An id already in
        // use is refused by the server, so that toast is polled; afterwards sub1's password is
        // untouched and no kid account exists.
        val ui = openUserInfo()
        ui.click(R.id.add_slave_user_button)
        var d = shown()
        d.findViewById<EditText>(R.id.userid_editText).setText("kid")
        d.findViewById<EditText>(R.id.password_editText).setText("kid12345")
        d.findViewById<EditText>(R.id.email_editText).setText("not-an-email")
        dialogButton()
        assertEquals(ui.getString(R.string.v2_mg_invalid_format_email), toast())
        assertTrue(d.isShowing)
        d.dismiss()
        ui.click(R.id.add_slave_user_button)
        d = shown()
        d.findViewById<EditText>(R.id.userid_editText).setText("sub1")
        d.findViewById<EditText>(R.id.password_editText).setText("other123")
        d.findViewById<EditText>(R.id.email_editText).setText("x@home.tw")
        dialogButton()
        assertTrue(waitFor { toast() == ui.getString(R.string.v2_mg_name_exists_try_another) })
        assertEquals("sub12345", user("sub1")!!["password"].asString)
        assertEquals(null, user("kid"))
    }

    @Test
    fun editSubUser() {
        val ui = openUserInfo()
        // Long-pressing the first row (sub1) opens an item menu. Item 0 leads to the edit form,
        // and idle() lets that form show before shown() looks for it.
        ui.view<ViewGroup>(R.id.slave_accounts).getChildAt(0).performLongClick()
        shadowOf(shown()).clickOnItem(0)
        TestApp.idle()
        val d = shown()
        assertEquals("sub1", d.findViewById<TextView>(R.id.userid_text_view).text.toString())
        d.findViewById<EditText>(R.id.password_editText).setText("fresh999")
        d.findViewById<EditText>(R.id.email_editText).setText("kid@home.tw")
        dialogButton()
        assertTrue(waitFor { user("sub1")!!["mail_address"].asString == "kid@home.tw" })
        assertEquals("fresh999", user("sub1")!!["password"].asString)
    }

    @Test // the password field's placeholder is not sent as a new password
    fun editingOnlyTheMailKeepsTheSubUsersPassword() {
        val ui = openUserInfo()
        ui.view<ViewGroup>(R.id.slave_accounts).getChildAt(0).performLongClick()
        shadowOf(shown()).clickOnItem(0)
        TestApp.idle()
        shown().findViewById<EditText>(R.id.email_editText).setText("kid@home.tw")
        dialogButton()
        assertTrue(waitFor { user("sub1")!!["mail_address"].asString == "kid@home.tw" })
        assertEquals("sub12345", user("sub1")!!["password"].asString)
    }

    @Test // opening the screen shows the server's date format and posts no other over it
    fun openingUserInfoKeepsTheServersDateFormat() {
        // Collects the body of every finished request that mentions date_format, so the test can
        // show afterwards that none of them posted the value 0.
        val posted = Collections.synchronizedList(ArrayList<String>())
        val queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).requestQueue
        // A request without a body counts as an empty string and is ignored.
        val listener = RequestQueue.RequestFinishedListener<Any> { r -> String(r.body ?: ByteArray(0)).let { if ("date_format" in it) posted.add(it) } }
        queue.addRequestFinishedListener(listener)
        loginReady()
        // Sets demo's date format to 2 in the server's live state, under its lock, after login but
        // before the screen opens, so the spinner can show 2 only by reading it from the server.
        synchronized(srv) { srv.live().getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asString == "demo" }.addProperty("date_format", 2) }
        val ui = TestApp.launch(UserInfoActivity::class.java)
        assertTrue(waitFor { ui.view<Spinner>(R.id.date_format_spinner).selectedItemPosition == 2 })
        assertTrue(TestApp.settle())
        // The queue comes from VolleySingleton, so the listener is taken off it rather than left
        // to observe later tests.
        queue.removeRequestFinishedListener(listener)
        assertEquals(2, user("demo")!!["date_format"].asInt)
        // posted.toString() is the failure message, which lists every date_format body that was
        // sent.
        assertTrue(posted.toString(), posted.none { "\"date_format\":0" in it })
    }

    @Test
    fun deleteSubUser() {
        val ui = openUserInfo()
        // Menu item 1 leads to a delete confirmation; after confirming, only locked is listed and
        // sub1 is gone from the server.
        ui.view<ViewGroup>(R.id.slave_accounts).getChildAt(0).performLongClick()
        shadowOf(shown()).clickOnItem(1)
        dialogButton()
        assertTrue(waitFor { rows(ui) == listOf("locked") })
        assertEquals(null, user("sub1"))
    }

    @Test
    fun changePassword() {
        val ui = openUserInfo()
        // Tapping the password field starts a separate screen. Saving it empty gives the
        // required-password toast at once; a typed password is saved and finishes the screen.
        ui.click(R.id.password_editText)
        val a = follow(ui)
        a.click(R.id.btn_save)
        assertEquals(a.getString(R.string.v2_mg_required_pw), toast())
        a.type(R.id.password_editText, "newpass77")
        a.click(R.id.btn_save)
        assertTrue(waitFor { a.isFinishing })
        assertEquals("newpass77", user("demo")!!["password"].asString)
    }

    @Test
    fun editPhone() {
        val ui = openUserInfo()
        // The phone screen opens prefilled with the current number; the new number is checked
        // under mobile_phone once the screen finishes.
        ui.click(R.id.phone_editText)
        val a = follow(ui)
        assertEquals("0912345678", a.text(R.id.phone_editText))
        a.type(R.id.phone_editText, "0955123456")
        a.click(R.id.btn_save)
        assertTrue(waitFor { a.isFinishing })
        assertEquals("0955123456", user("demo")!!["mobile_phone"].asString)
    }

    @Test
    fun startPageIsKeptAndUsedByMainScreen() {
        // The start-page row first shows all devices. Picking chooser item 8 switches it to the
        // event page, and a newly launched main screen must then open on tab 4.
        val main = login()
        val s = drawer(main, R.id.startup)
        assertEquals(s.getString(R.string.v2_hd_all_device), s.text(R.id.startup_current))
        s.click(R.id.startup_button)
        shadowOf(shown()).clickOnItem(8)
        assertEquals(s.getString(R.string.v2_hd_event), s.text(R.id.startup_current))
        val again = TestApp.launch(MainActivity::class.java)
        assertEquals(4, again.view<android.support.design.widget.TabLayout>(R.id.tabs).selectedTabPosition)
    }
}
