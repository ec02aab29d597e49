/*
 * Drives app screens under Robolectric against the in-process server from TestApp, and checks both
 * the views and the server's JSON state. Each test logs in or launches an activity, acts on its
 * views, then moves the main looper's clock forward so that timed work runs: the 10 s poll and the
 * idle-logout timer. Timing is the key part. Nothing happens until the clock moves, so each check
 * comes after an explicit idle. The Ends rule wraps every test.
 */
package com.garlenex.fourSecure

import android.app.ProgressDialog
import android.os.Looper
import android.view.View
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.launch
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.nextStarted
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.type
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.drawerMenu.ChangePasswordActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.server.FakeCloudServer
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
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** CORE-1..4, CORE-7: REST commands, token expiry, data-centre polling, geofence store, idle logout. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @get:Rule val ends = TestApp.Ends()
    /**
     * Moves the main looper's clock by min * 60 seconds and runs every task that falls due in that
     * window. For example, passMinutes(11) moves the clock by 660 s.
     */
    private fun passMinutes(min: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(min * 60))

    @Test
    fun restCommandReachesServerAndReplyReachesListener() {
        // The server handle is taken before login so its state can be read back after the save.
        val server = TestApp.server()
        login()
        val screen = launch(ChangePasswordActivity::class.java)
        screen.type(R.id.password_editText, "newpass99")
        // Counts the progress dialogs again on each call, so the totals before and after the click
        // can be compared.
        val progress = { ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>() }
        val before = progress().size
        screen.click(R.id.btn_save)
        assertTrue(waitFor { screen.isFinishing }) // the reply reached the screen's listener
        assertEquals(before + 1, progress().size) // shown while sent...
        assertFalse(progress().last().isShowing) // ...dismissed by the reply
        // Picks the user whose id is "demo" from the server's users array. If there is no such
        // user, first throws and the test fails.
        val demo = server.state().getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asString == "demo" }
        assertEquals("newpass99", demo["password"].asString)
    }

    @Test
    fun expiredTokenLogsOutToLoginScreen() {
        val server = TestApp.server()
        val main = login()
        // Only the server forgets the tokens. The app still holds its token, so the main screen
        // stays open until its next request.
        server.expireTokens()
        assertFalse(main.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the next poll meets the 401
        assertTrue(waitFor { main.isFinishing })
        // nextStarted gives the intent the main screen started when it finished. Its target must
        // be the login screen.
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
        // Logout leaves the stored token as an empty string.
        assertEquals("", GlobalInfo.sToken)
    }

    @Test
    fun unreadCentreArrivesAndIsPolledAgain() {
        val main = login()
        val badge = main.view<View>(R.id.badge)
        // The badge starts with the server's two unread events.
        assertTrue(waitFor { badge.visibility == View.VISIBLE && main.text(R.id.badge_textview) == "2" })
        // another phone reads every event; the next poll (10 s) hides the badge
        val c = URL(FakeCloudServer.BASE_URL + "api/history/event/unread").openConnection() as HttpURLConnection
        // This raw POST uses the app's own token but goes outside the app, so the app gets no word
        // of the change.
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + GlobalInfo.sToken)
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"type":"all"}""".toByteArray()) }
        assertEquals(200, c.responseCode)
        // The badge is still shown straight after the POST. This proves the change can only arrive
        // through a later poll.
        assertTrue(badge.visibility == View.VISIBLE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(waitFor { badge.visibility == View.INVISIBLE })
    }

    @Test
    fun geofenceStoreInsertsOrReplacesPerUser() {
        val db = GeoFencingDatabaseHandler(RuntimeEnvironment.getApplication())
        // This is the first row for "demo": radius 150, enable 1, method 3, inGeofencingClient 0.
        db.addGeofencing(GeoFencingData("demo", "00:1D:94:0A:2B:3C", "Home", 25.03f, 121.56f, 150f, 1, 3, 0))
        // A second row for "demo" replaces the first rather than adding to it. That is why the row
        // read back holds 300, 0, 1, 1.
        db.addGeofencing(GeoFencingData("demo", "00:1D:94:0A:2B:3C", "Home", 25.03f, 121.56f, 300f, 0, 1, 1))
        // A different user gets a row of its own, so geoDatas ends up with two rows.
        db.addGeofencing(GeoFencingData("sub1", "00:1D:94:0A:2B:3C", "Home", 25.0f, 121.0f, 100f, 1, 2, 0))
        val row = db.getGeoDatasByUserId("demo")!!
        assertEquals(listOf(300f, 0, 1, 1), listOf(row.radius, row.enable, row.method, row.inGeofencingClient))
        assertEquals(listOf("demo", "sub1"), db.geoDatas.map { it.userId }.sorted())
        // An unknown user yields null rather than throwing.
        assertEquals(null, db.getGeoDatasByUserId("nobody"))
    }

    @Test
    fun idleLogoutOnlyWhereCheckIdleIsOn() {
        TestApp.server()
        val loginScreen = launch(LoginActivity::class.java)
        // Eleven minutes pass, more than is enough to log out the main screen. The login screen
        // still stays open.
        passMinutes(11)
        assertFalse(loginScreen.isFinishing) // mCheckIdle off on the login screen
        loginScreen.type(R.id.username_text_field, "demo")
        loginScreen.type(R.id.password_text_field, "demo1234")
        loginScreen.click(R.id.submit_button)
        // MainActivity is launched from the intent the login screen started, so it gets whatever
        // extras login put there.
        val main = launch(MainActivity::class.java, nextStarted(loginScreen))
        passMinutes(9)
        main.onUserInteraction() // a touch restarts the idle timer
        passMinutes(9)
        // Only 9 minutes have passed since the touch, which is under the limit.
        assertFalse(main.isFinishing)
        passMinutes(2)
        // Now 9 + 2 = 11 minutes have passed since the touch. The limit therefore lies between 9
        // and 11 minutes of no input.
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
    }
}
