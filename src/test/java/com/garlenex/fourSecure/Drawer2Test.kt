/*
 * Tests the drawer-menu screens: notification switches, reporting with its contact and SCAIP
 * sub-screens, smart alert, and geofencing. Tests check four places: server JSON, via the first
 * user and the first panel's scaip object; the app's shared preferences; the local geofence
 * database; and the geofences registered through the location client. openGeofencing grants
 * location permission before login and waits for the local row, so that registration can happen.
 * Each test then flips a view and waits for one or more of those places to change.
 */
package com.garlenex.fourSecure

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.follow
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.server
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.type
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ContactActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingFragment
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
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

@RunWith(RobolectricTestRunner::class)
class Drawer2Test {
    @get:Rule val ends = TestApp.Ends()
    /** The server stand-in; login() resets this same instance, state() reads it without a reset. */
    private val srv = server()

    /**
     * A getter, so the current application is fetched on each use.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Clicks the drawer row with this view id and returns the activity that the click started.
     */
    private fun drawer(main: MainActivity, row: Int) = main.view<View>(row).performClick().let { follow(main) }

    /**
     * Returns the first entry of the server's users array, read fresh on each call.
     */
    private fun me(): JsonObject = srv.state().getAsJsonArray("users")[0].asJsonObject

    private fun scaip(): JsonObject = srv.state().getAsJsonArray("panels")[0].asJsonObject.getAsJsonObject("scaip")

    /**
     * The reporting toggle and contact are kept in this preference file, so the name must match it
     * exactly.
     */
    private fun prefs() = app.getSharedPreferences("brpdsharedpreferences", Context.MODE_PRIVATE)

    private fun Activity.switch(id: Int) = view<CompoundButton>(id)

    /**
     * The !! fails the test if there is no row for "demo".
     */
    private fun geoRow() = GeoFencingDatabaseHandler(app).getGeoDatasByUserId("demo")!!

    /**
     * Lists the geofences currently registered through the client for the main activity.
     */
    private fun geofences(main: MainActivity) = LocationServices.getGeofencingClient(main).registeredGeofences

    /** Logs in with the location permission granted and opens the geofencing screen once its panel name has come. */
    private fun openGeofencing(): Pair<MainActivity, Activity> {
        // Permission is granted before login so that geofence registration is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = login()
        val g = TestApp.launch(GeoFencingActivity::class.java)
        // A panel name of "Home" in the local row shows that the server's geofence data has been
        // stored.
        assertTrue(waitFor { geoRow().panelName == "Home" })
        return main to g
    }

    @Test
    fun notificationSwitchesShowServerSettings() {
        val n = drawer(login(), R.id.notification_setting)
        // Both switches end up checked from the server's notification settings.
        assertTrue(waitFor { n.switch(R.id.push_toggle).isChecked && n.switch(R.id.email_toggle).isChecked })
    }

    @Test
    fun pushSwitchOffChangesServer() {
        login()
        val n = TestApp.launch(NotificationActivity::class.java)
        assertTrue(waitFor { n.switch(R.id.push_toggle).isChecked })
        n.click(R.id.push_toggle)
        // The server stores the flag as the string "0".
        assertTrue(waitFor { me()["send_pn_report"].asString == "0" })
    }

    @Test
    fun emailSwitchOffChangesServer() {
        login()
        val n = TestApp.launch(NotificationActivity::class.java)
        assertTrue(waitFor { n.switch(R.id.email_toggle).isChecked })
        n.click(R.id.email_toggle)
        // The email flag lives in the first entry of email_report_settings.
        assertTrue(waitFor { me().getAsJsonArray("email_report_settings")[0].asJsonObject["send_email_report"].asString == "0" })
    }

    @Test
    fun reportingScreenShowsToggleAndLoadsScaip() {
        val r = drawer(login(), R.id.reporting)
        assertTrue(r.switch(R.id.toggle).isChecked)
        // The cast gives access to the support fragment manager, which holds the fragment in
        // fragment_container.
        val f = (r as android.support.v4.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_container) as ReportingFragment
        // mScaip is set once the SCAIP settings arrive from the server.
        assertTrue(waitFor { f.mScaip != null })
    }

    @Test
    fun reportingToggleIsKept() {
        login()
        val r = TestApp.launch(ReportingActivity::class.java)
        r.click(R.id.toggle)
        // The default of true means a false result can only come from a stored write.
        assertFalse(prefs().getBoolean("enabled", true))
        // A fresh screen reads the kept value, not the one in memory.
        assertFalse(TestApp.launch(ReportingActivity::class.java).switch(R.id.toggle).isChecked)
    }

    @Test
    fun emergencyContactIsKept() {
        login()
        val r = TestApp.launch(ReportingActivity::class.java)
        r.click(R.id.contact_button)
        val c = follow(r)
        c.type(R.id.account_no_editText, "0911222333")
        c.click(R.id.btn_save)
        // The contact is saved without a request, so the screen is finishing straight away.
        assertTrue(c.isFinishing)
        assertEquals("0911222333", TestApp.launch(ContactActivity::class.java).text(R.id.account_no_editText))
    }

    @Test
    fun scaipSettingsSaved() {
        login()
        val r = TestApp.launch(ReportingActivity::class.java)
        r.click(R.id.scaip_button)
        val s = follow(r)
        // The fields are filled only after the server's SCAIP values arrive.
        assertTrue(waitFor { s.text(R.id.scaip_no_editText) == "1001" })
        s.type(R.id.server_port_editText, "9443")
        s.click(R.id.btn_save)
        assertTrue(waitFor { s.isFinishing })
        assertEquals("9443", scaip()["server_port"].asString)
        // A field that was not touched keeps its server value when saved.
        assertEquals("0800000123", scaip()["default_phone_number"].asString)
    }

    @Test
    fun smartAlertShowsGeofenceStatus() {
        val s = drawer(login(), R.id.smartalert_setting)
        assertEquals(s.getString(R.string.v2_de_status_off), s.text(R.id.geo_status))
        assertEquals(View.VISIBLE, s.view<View>(R.id.geo_fence_button).visibility)
        s.click(R.id.geo_fence_button)
        assertEquals(GeoFencingActivity::class.java.name, TestApp.nextStarted(s).component!!.className)
    }

    @Test
    fun geofenceOnOffIsStoredAndRegistered() {
        val (main, g) = openGeofencing()
        // Setting isChecked runs the change listener, just as a tap would.
        g.switch(R.id.geo_toggle).isChecked = true
        assertEquals(View.VISIBLE, g.view<View>(R.id.radio_block).visibility)
        assertTrue(waitFor { geofences(main).size == 1 })
        assertEquals(1, geoRow().enable)
        // Turning it on with the default rule gives method 1, which the server mirrors as "1".
        assertEquals("1", me()["geo_fencing"].asString)
        g.switch(R.id.geo_toggle).isChecked = false
        assertEquals(View.GONE, g.view<View>(R.id.radio_block).visibility)
        assertEquals(0, geoRow().enable)
        // Turning it off removes the registration as well as clearing the stored flag.
        assertTrue(geofences(main).isEmpty())
    }

    @Test // another user's geofence, registered at that user's login, stays when this user's is added
    fun addingAGeofenceKeepsTheOthersRegistered() {
        val (main, g) = openGeofencing()
        // A row for sub1 is written straight to the database.
        GeoFencingDatabaseHandler(app).addGeofencing(GeoFencingData("sub1", "00:1D:94:0A:2B:3C", "Office", 25f, 121f, 100f, 1, 1, 1))
        val office = Geofence.Builder().setRequestId("Office").setCircularRegion(25.0, 121.0, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        // Registers "Office" with the main activity's pending intent, as sub1's login would.
        LocationServices.getGeofencingClient(main).addGeofences(GeofencingRequest.Builder().addGeofences(listOf(office)).build(), main.geofencePendingIntent)
        g.switch(R.id.geo_toggle).isChecked = true
        // Enabling demo's geofence must add "Home" while "Office" stays registered.
        assertTrue(waitFor { geofences(main).map { it.requestId }.sorted() == listOf("Home", "Office") })
    }

    @Test
    fun geofenceRefusedWithoutServerGeoData() {
        login("sub1", "sub12345")
        val g = TestApp.launch(GeoFencingActivity::class.java)
        g.switch(R.id.geo_toggle).isChecked = true
        // The switch is refused with a dialog that asks for geofence setup.
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(app.getString(R.string.v2_mg_setup_geofencing), shadowOf(d).message.toString())
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idle()
        assertTrue(g.isFinishing)
        assertFalse(GlobalInfo.sEnableGeoFencing)
        // No row is stored for sub1 and the global flag stays off.
        assertEquals(null, GeoFencingDatabaseHandler(app).getGeoDatasByUserId("sub1"))
    }

    @Test
    fun geofenceTriggerRuleIsStored() {
        val (main, g) = openGeofencing()
        g.switch(R.id.geo_toggle).isChecked = true
        // Choosing exit moves the rule from method 1 to method 2, and the server then holds "2".
        g.click(R.id.exit_button)
        assertEquals(View.VISIBLE, g.view<View>(R.id.exit_check).visibility)
        assertEquals(View.GONE, g.view<View>(R.id.enter_check).visibility)
        assertTrue(waitFor { me()["geo_fencing"].asString == "2" })
        assertEquals(2, geoRow().method)
        // The single registered geofence fires on exit only.
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, geofences(main).single().transitionTypes)
    }

    @Test
    fun panelNameIsGeofenceId() {
        val (main, g) = openGeofencing()
        g.switch(R.id.geo_toggle).isChecked = true
        assertTrue(waitFor { geofences(main).size == 1 })
        // The geofence id is the panel name from the server.
        assertEquals("Home", geofences(main).single().requestId)
    }

    @Test
    fun geofenceTransitionPostsNotification() {
        val main = login()
        // The fill-in intent carries the transition type and geofence ids, the extras that
        // GeofencingEvent reads.
        val fill = Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
            .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, arrayListOf("Home"))
        // Sending with a fill-in intent adds its extras to the pending intent before it is
        // delivered.
        main.geofencePendingIntent.send(app, 0, fill)
        TestApp.idle()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single fails unless exactly one notification was posted.
        val text = shadowOf(nm.allNotifications.single()).contentText.toString()
        // The text must end with a newline, the enter string, a space and the geofence id "Home".
        assertTrue(text, text.endsWith("\n" + app.getString(R.string.v2_mg_geo_enter) + " Home"))
    }
}
