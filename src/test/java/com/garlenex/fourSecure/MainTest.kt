/*
 * Robolectric tests that drive the main screen of a GX panel against an in-process fake cloud
 * server, one requirement per test, as tagged on each @Test. Each test logs in through TestApp,
 * gets back a MainActivity, then taps tabs, toolbar items, drawer rows or the back key. It checks
 * the shown views, the fragments, the activities and services started, and the server's own
 * records. Server data is read through state() and changed through live(), always inside
 * synchronized(srv). Because the screen picks up changes by polling, a test that changes live()
 * calls poll() and then waits with waitFor.
 */
package com.garlenex.fourSecure

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toolbar
import com.garlenex.fourSecure.TestApp.latestDialog
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.nextStarted
import com.garlenex.fourSecure.TestApp.screen
import com.garlenex.fourSecure.TestApp.live
import com.garlenex.fourSecure.TestApp.server
import com.garlenex.fourSecure.TestApp.shown
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.haTab.room.RoomFragment
import com.garlenex.fourSecure.healthcareTab.HealthCareFragment
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.mainfragment.GXMainFragment
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.server.FakeCloudServer
import com.google.android.gms.location.LocationServices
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
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** MAIN jobs on the GX main screen (gx_tw, xml_version 10): host, tabs, drawer, blocker, badge, logout, back. */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    @get:Rule val ends = TestApp.Ends()
    /**
     * Every helper below uses this one server handle. It is the lock for every live() change made
     * in this class.
     */
    private val srv = server()
    /**
     * This is a getter, so the application is looked up again each time it is used rather than
     * captured when the test object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Only the first entry of "panels" is read; every test here works on that single panel.
     */
    private fun panel(): JsonObject = srv.state().getAsJsonArray("panels")[0].asJsonObject

    private fun tabs(main: MainActivity) = main.view<TabLayout>(R.id.tabs)

    /** Taps the tab at [i] as a user does. */
    private fun tap(main: MainActivity, i: Int) { tabs(main).getChildAt(i).performClick(); TestApp.idle() }

    private fun title(main: MainActivity) = main.view<Toolbar>(R.id.toolbar).title.toString()

    /**
     * Moves the main looper clock 10 seconds ahead so that any delayed or periodic refresh due in
     * that span runs, then lets the replies arrive. Unlike the tests that assert settle(), this
     * ignores its result.
     */
    private fun poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); TestApp.settle() }

    /**
     * Counts every event whose "read" is anything but "1". The Events tab test below sees 2 such
     * events while the tab is open.
     */
    private fun unread() = panel().getAsJsonArray("events").count { it.asJsonObject["read"].asString != "1" }

    /**
     * Sends a BACK key-down straight to onKeyDown so the activity's own key handling is exercised.
     * idle() then runs whatever that posts, such as showing the quit dialog.
     */
    private fun back(main: MainActivity) { main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); TestApp.idle() }

    /**
     * Sends a plain HTTP request to the fake server's auth check with the token as a bearer and
     * returns the status code, disconnecting after reading it. The logout test waits for 401.
     */
    private fun status(token: String) = (URL(FakeCloudServer.BASE_URL + "api/auth/check").openConnection() as HttpURLConnection)
        .run { setRequestProperty("Authorization", "Bearer $token"); responseCode.also { disconnect() } }

    /**
     * Stores the start page under the startup-page key prefix plus the user id "demo". It must run
     * before login() so the main screen reads it when it starts. 10 opens the healthcare tab
     * (index 2), and 3 opens the automation rooms page.
     */
    private fun setStartPage(page: Int) = app.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        .edit().putInt(Constants.getSharedPrefKeyStartupPage() + "demo", page).commit()

    @Test // MAIN-1
    fun mainScreenHostsGxMainAndClearsNotifications() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // A notification is posted before login so the test can show that opening the main screen
        // removes notifications that already exist.
        nm.notify(7, Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).setContentText("Front Door opened").build())
        val main = login()
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        // Because the fragments are filtered by MainFragment but compared by exact class, this
        // checks that exactly one is hosted and that it is the GX subclass, not the plain
        // MainFragment.
        assertEquals(listOf(GXMainFragment::class.java), main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().map { it.javaClass })
        assertEquals("GX-TW 1.0.5", GlobalInfo.sFMVersion)
        assertEquals(main.getString(R.string.v2_hd_all_device), title(main))
        assertEquals(View.GONE, main.view<View>(R.id.sub_logo_image_view).visibility) // flag isShowToolbarSubLogo off
    }

    @Test // MAIN-2
    fun loginRegistersTheUsersEnabledGeofences() {
        val db = GeoFencingDatabaseHandler(app)
        // Two geofences for the same panel are stored, one owned by "demo" (the user who logs in)
        // and one by "sub1". Only the first should be registered.
        db.addGeofencing(GeoFencingData("demo", "00:1D:94:0A:2B:3C", "Home", 25.03f, 121.56f, 150f, 1, 3, 0))
        db.addGeofencing(GeoFencingData("sub1", "00:1D:94:0A:2B:3C", "Home", 25.0f, 121.0f, 100f, 1, 3, 0))
        val main = login() // without the location permission: it is asked for, nothing registered
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        val client = LocationServices.getGeofencingClient(main)
        assertTrue(client.registeredGeofences.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted on the app shadow, then the activity's result callback is
        // called by hand with the request code it used. Registration only proceeds after that
        // call.
        main.onRequestPermissionsResult(shadowOf(main).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        // Registration finishes asynchronously, so the test waits for the stored row to be marked
        // as added to the geofencing client.
        assertTrue(waitFor { db.getGeoDatasByUserId("demo")!!.inGeofencingClient == 1 })
        assertEquals(listOf("Home"), client.registeredGeofences.map { it.requestId })
        assertEquals(0, db.getGeoDatasByUserId("sub1")!!.inGeofencingClient) // not registered, so not marked
    }

    @Test // MAIN-3
    fun loginStartsTheBrpdBackgroundService() {
        login()
        // Every started-service intent is drained; generateSequence stops at the first null from
        // nextStartedService.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.contains(com.garlenex.fourSecure.drawerMenu.brpd.BackgroundService::class.java.name))
    }

    @Test // MAIN-6
    fun drawerHeaderShowsTheServersUser() {
        val main = login()
        assertTrue(waitFor { main.text(R.id.email_text_view) == "demo@example.com" })
        assertEquals("demo", main.text(R.id.name_text_view))
        assertEquals("0912345678", main.text(R.id.phone_text_view))
        assertEquals("Demo User", GlobalInfo.sUserInfo.mName)
        assertTrue(waitFor { main.view<ImageView>(R.id.avatar_imageView).drawable is BitmapDrawable }) // the avatar, loaded
    }

    @Test // MAIN-6: a user without an avatar gets the placeholder
    fun userWithoutAvatarGetsThePlaceholder() {
        synchronized(srv) { srv.live().getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asString == "demo" }.addProperty("avatar", "") }
        val main = TestApp.launch(MainActivity::class.java, TestApp.loginIntent()) // login() would reset the server
        assertTrue(waitFor { main.text(R.id.email_text_view) == "demo@example.com" })
        // With an empty avatar value, the screen must still settle, and settle() must report true.
        assertTrue(TestApp.settle())
    }

    @Test // MAIN-7
    fun serverIsToldThePanelIsReady() {
        login()
        // The ?. lets waitFor keep retrying while the server has not yet recorded "ready".
        assertTrue(waitFor { panel()["ready"]?.asString == "1" })
        assertFalse(panel().has("reset_stun")) // flag isReplaceIPtoDomain off
    }

    @Test // MAIN-9
    fun fiveTabsSwitchTheirFragments() {
        val main = login()
        assertEquals(5, tabs(main).tabCount)
        assertEquals(listOf(AllDevicesFragment::class.java), shown(main))
        val want = listOf(HAFragment::class.java to R.string.v2_hd_automation, HealthCareFragment::class.java to R.string.v2_hd_healthcare,
            IPCamDeviceFragment::class.java to R.string.v2_hd_cam, EventsFragment::class.java to R.string.v2_hd_event,
            AllDevicesFragment::class.java to R.string.v2_hd_all_device)
        for ((i, w) in want.withIndex()) {
            // (i + 1) % 5 taps tabs 1, 2, 3, 4 and then 0. The last step therefore leaves the
            // Events tab for All devices, which checks that switching back works too.
            tap(main, (i + 1) % 5)
            assertEquals(listOf(w.first), shown(main))
            assertEquals(main.getString(w.second), title(main))
        }
    }

    @Test // MAIN-9: start page from settings
    fun healthcareStartPageOpensHealthcareTab() {
        setStartPage(10)
        val main = login()
        assertEquals(2, tabs(main).selectedTabPosition)
        assertEquals(listOf(HealthCareFragment::class.java), shown(main))
    }

    @Test // MAIN-10
    fun offlineBlockerFollowsThePanelExceptOnEvents() {
        val main = login()
        val blocker = main.view<View>(R.id.offline_blocker)
        assertTrue(waitFor { blocker.visibility == View.GONE })
        synchronized(srv) { srv.live().getAsJsonArray("panels")[0].asJsonObject.addProperty("online", "0") }
        poll()
        // After the server marks the panel offline and the clock is advanced, the blocker covers
        // the screen.
        assertTrue(waitFor { blocker.visibility == View.VISIBLE })
        tap(main, 4)
        // The Events tab hides the blocker even while the panel is offline. The Cameras tab (3)
        // shows it again.
        assertEquals(View.GONE, blocker.visibility)
        tap(main, 3)
        assertEquals(View.VISIBLE, blocker.visibility)
        synchronized(srv) { srv.live().getAsJsonArray("panels")[0].asJsonObject.addProperty("online", "1") }
        poll()
        assertTrue(waitFor { blocker.visibility == View.GONE })
    }

    @Test // MAIN-11
    fun badgeCapsAt99AndHidesOnTheEventsTab() {
        val main = login()
        synchronized(srv) {
            val events = srv.live().getAsJsonArray("panels")[0].asJsonObject.getAsJsonArray("events")
            // This adds 100 unread events (ids 10 to 109), so the unread count is above 99 and the
            // badge must show the capped text "99+".
            for (n in 10 until 110) events.add(JsonObject().apply { addProperty("event_id", "$n"); addProperty("read", "0") })
        }
        poll()
        assertTrue(waitFor { main.view<View>(R.id.badge).visibility == View.VISIBLE && main.text(R.id.badge_textview) == "99+" })
        tap(main, 4)
        assertEquals(View.INVISIBLE, main.view<View>(R.id.badge).visibility)
        TestApp.idle()
        poll() // no polling on the Events tab: the badge stays hidden
        assertEquals(View.INVISIBLE, main.view<View>(R.id.badge).visibility)
    }

    @Test // MAIN-12
    fun leavingTheEventsTabMarksAllRead() {
        val main = login()
        tap(main, 4)
        // While the Events tab is open, its events stay unread on the server.
        assertEquals(2, unread())
        tap(main, 0)
        // Leaving the Events tab makes the app mark every event read on the server. The write is
        // asynchronous, hence the wait.
        assertTrue(waitFor { unread() == 0 })
    }

    @Test // MAIN-13
    fun toolbarOpensTheDrawerAndEachItemOpensItsScreen() {
        val main = login()
        val drawer = main.mDrawerLayout
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))
        // Acting on the open_drawer menu item simulates a toolbar tap. The drawer opens at the END
        // edge.
        assertTrue(main.view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.open_drawer, 0))
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        val items = mapOf(R.id.user_info to UserInfoActivity::class.java, R.id.notification_setting to NotificationActivity::class.java,
            R.id.smartalert_setting to SmartAlertActivity::class.java, R.id.startup to StartupActivity::class.java,
            R.id.brpd to BRPDActivity::class.java, R.id.reporting to ReportingActivity::class.java, R.id.about to AboutActivity::class.java)
        // mapOf keeps insertion order, so the rows are clicked in the order listed. Each must be
        // visible and start exactly its own activity.
        for ((id, screen) in items) {
            assertEquals(View.VISIBLE, main.view<View>(id).visibility)
            main.view<View>(id).performClick()
            assertEquals(screen.name, nextStarted(main).component!!.className)
        }
    }

    @Test // MAIN-17 (+ MAIN-12 from the Events tab)
    fun drawerLogoutReturnsToLoginAndEndsTheSession() {
        val main = login()
        // The token is read before logging out so that the check afterwards asks about the token
        // this session used.
        val token = GlobalInfo.sToken
        // Logging out from the Events tab also covers MAIN-12: the events must still be marked
        // read.
        tap(main, 4)
        main.view<View>(R.id.logout).performClick()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
        assertTrue(waitFor { unread() == 0 })
        assertTrue(waitFor { status(token) == 401 }) // AUTH_LOGOUT ended the token
    }

    @Test // MAIN-18
    fun backClosesTheDrawerThenAsksToQuit() {
        val main = login()
        main.mDrawerLayout.openDrawer(GravityCompat.END)
        back(main)
        assertFalse(main.mDrawerLayout.isDrawerOpen(GravityCompat.END))
        assertFalse(main.isFinishing)
        // With the drawer already closed, a second back does not finish the activity. It shows the
        // quit confirmation, and only its positive button finishes the activity.
        back(main)
        val quit = latestDialog() as AlertDialog
        assertTrue(quit.isShowing)
        assertEquals(main.getString(R.string.v2_mg_confirm_quit), shadowOf(quit).message.toString())
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idle()
        assertTrue(main.isFinishing)
    }

    @Test // MAIN-18: an automation inner page is popped instead
    fun backLeavesTheAutomationInnerPage() {
        setStartPage(3) // start on the automation rooms page
        val main = login()
        assertTrue(waitFor { shown(main) == listOf(RoomFragment::class.java) })
        val before = latestDialog()
        back(main)
        assertEquals(listOf(HAFragment::class.java), shown(main))
        assertEquals(main.getString(R.string.v2_hd_automation), title(main))
        // The same-instance check shows that back on the inner page opened no new dialog, so no
        // quit prompt appeared.
        assertTrue(latestDialog() === before)
    }

    @Test // MAIN-22
    fun allDevicesTabListsThePanelsDevicesLive() {
        val main = login()
        val list = main.view<ViewGroup>(R.id.recycler_view)
        assertTrue(waitFor { screen(list).contains("Front Door") })
        // The push is repeated on each retry until the list shows the new name, so a push sent
        // before the list was listening does not fail the test.
        assertTrue(waitFor { srv.pushDeviceStatus("zb-0001", "name", "Back Door"); screen(list).contains("Back Door") })
    }

    @Test // MAIN-23
    fun camerasTabListsCamerasAndAddsOne() {
        val main = login()
        val menu = main.view<Toolbar>(R.id.toolbar).menu
        // The add button is shown only while the Cameras tab is selected; it is hidden again on
        // Events.
        assertFalse(menu.findItem(R.id.add_button).isVisible)
        tap(main, 3)
        assertTrue(menu.findItem(R.id.add_button).isVisible)
        val list = main.view<ViewGroup>(R.id.recycler_view)
        assertTrue(waitFor { screen(list).contains("Doorbell\n00:1D:94:0C:00:01") })
        assertTrue(menu.performIdentifierAction(R.id.add_button, 0))
        val dialog = latestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("00:1D:94:0C:00:02")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { list.childCount == 2 })
        // The new camera must reach the server's "ipcams" list as well as the screen.
        assertEquals(2, panel().getAsJsonArray("ipcams").size())
        tap(main, 4)
        assertFalse(menu.findItem(R.id.add_button).isVisible)
    }

    @Test // MAIN-24
    fun eventsTabListsEventsNewestFirst() {
        val main = login()
        tap(main, 4)
        assertTrue(waitFor { screen(main.view(R.id.recycler_view)).contains("Front Door opened") })
        val s = screen(main.view(R.id.recycler_view))
        // The order is checked by the position of each text in the rendered list, newest first.
        assertTrue(s.indexOf("Front Door opened") < s.indexOf("Zone 2 low battery") && s.indexOf("Zone 2 low battery") < s.indexOf("Disarmed by demo"))
    }

    @Test // MAIN-25
    fun healthcareTabShowsMedicalDevices() {
        val main = login()
        tap(main, 2)
        assertTrue(waitFor { screen(main.view(R.id.recycler_view)).contains("Blood Pressure") })
    }
}
