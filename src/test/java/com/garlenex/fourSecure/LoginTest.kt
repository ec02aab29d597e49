/*
 * Covers the login screen and what it leads to under Robolectric: sign-in and its failures,
 * remember-me, fingerprint login, geofence and push-token storage, captcha unlock, password-reset
 * mail, the registration and Wi-Fi wizards, and a websocket push. State passes between screens
 * only through the preferences read via prefs, the local databases and the server, so several
 * tests open loginScreen() more than once and check what a later instance restores. started()
 * drains the queue of started intents. Dialogs are polled inside waitFor with runCatching, because
 * alert() throws until one is shown.
 */
package com.garlenex.fourSecure

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.KeyEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListPopupWindow
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.follow
import com.garlenex.fourSecure.TestApp.idle
import com.garlenex.fourSecure.TestApp.launch
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.nextStarted
import com.garlenex.fourSecure.TestApp.screen
import com.garlenex.fourSecure.TestApp.server
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.type
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.login.FingerprintDialogFragment
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.login.LoginCaptchaActivity
import com.garlenex.fourSecure.login.LoginForgetPasswordActivity
import com.garlenex.fourSecure.register.RegisterUserActivity
import com.garlenex.fourSecure.register.RegisterUserFragment2
import com.garlenex.fourSecure.register.RegisterUserFragmentFinished
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity
import com.garlenex.fourSecure.wifiSetup.WifiSetupFragment2_LeaveAppDescription
import com.google.gson.JsonObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

/** LOGIN-2..22 (LOGIN-1: StartTest). */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Declared on the getter so JUnit sees a public rule; it wraps every test.
     */
    @get:Rule val ends = TestApp.Ends()
    private val srv = server()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This one preference file holds everything the tests inspect here: the saved password, the
     * login type, the fingerprint binding and the push token.
     */
    private val prefs = app.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

    /**
     * Returns null when no server user has the id, which is how refused registrations are
     * asserted.
     */
    private fun user(id: String): JsonObject? =
        srv.state().getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it["id"].asString == id }

    /**
     * Gives a new LoginActivity on each call, so anything a later instance shows must come from
     * preferences, the databases or the server.
     */
    private fun loginScreen() = launch(LoginActivity::class.java)

    /**
     * Types both fields before clicking, since the submit button is enabled only when both are
     * non-empty.
     */
    private fun Activity.submit(user: String, password: String) {
        type(R.id.username_text_field, user)
        type(R.id.password_text_field, password)
        click(R.id.submit_button)
    }

    /** The last shown alert that is not a progress dialog. */
    private fun alert(): AlertDialog =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it !is ProgressDialog }

    /**
     * Robolectric's shadow keeps the message the dialog was built with.
     */
    private fun message(d: AlertDialog) = shadowOf(d).message.toString()

    /**
     * idle() runs the click's consequences, such as starting a screen, before the caller checks.
     */
    private fun ok(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    /** What [a] started, with or without a component (e.g. ACTION_VIEW), apart from permission requests. */
    private fun started(a: Activity): List<Intent> =
        generateSequence { shadowOf(a).nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()

    /**
     * Polls until something has been started and returns the first intent, draining the rest with
     * it. It returns null if the wait gives up, which the callers' !! turns into a failure.
     */
    private fun anyStarted(a: Activity): Intent? { var i: Intent? = null; waitFor { i = started(a).firstOrNull(); i != null }; return i }

    /**
     * Casts to the support FragmentActivity and returns whatever fragment currently fills
     * fragment_container, which is how the wizard steps are told apart.
     */
    private fun fragmentIn(a: Activity) =
        (a as android.support.v4.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun loginReachesMainScreen() {
        // Login fills the global user id and token, and the main screen stays open.
        val main = login()
        assertEquals("demo", GlobalInfo.sUserID)
        assertTrue(GlobalInfo.sToken.isNotEmpty())
        assertTrue(!main.isFinishing)
    }

    @Test
    fun loginButtonNeedsBothFields() {
        // Enablement follows both fields: the user name alone keeps the button off, adding the
        // password turns it on, and clearing the user name turns it off again.
        val s = loginScreen()
        val button = s.view<Button>(R.id.submit_button)
        assertFalse(button.isEnabled)
        s.type(R.id.username_text_field, "demo")
        assertFalse(button.isEnabled)
        s.type(R.id.password_text_field, "demo1234")
        assertTrue(button.isEnabled)
        s.type(R.id.username_text_field, "")
        assertFalse(button.isEnabled)
    }

    @Test
    fun duplicateLauncherInstanceFinishes() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginActivity::class.java)
        val c = Robolectric.buildActivity(LoginActivity::class.java, launcher)
        // Set before setup(), so onCreate already sees the activity as not the task root; with a
        // launcher intent it must then finish at once.
        shadowOf(c.get()).setIsTaskRoot(false) // the app's task is already running
        assertTrue(c.setup().get().isFinishing)
    }

    @Test
    fun untickedRememberMeForgetsAccount() {
        // The first login ticks remember-me, so the second instance comes back refilled; the test
        // unticks it and submits those refilled fields. The third instance must then be empty,
        // offer no saved account in the drop-down, and have cleared the stored password.
        val first = loginScreen()
        first.click(R.id.remember_me_checkBox)
        first.submit("demo", "demo1234")
        nextStarted(first)
        val second = loginScreen()
        second.click(R.id.remember_me_checkBox) // untick
        second.click(R.id.submit_button)
        nextStarted(second)
        val third = loginScreen()
        assertEquals(listOf("", ""), listOf(third.text(R.id.username_text_field), third.text(R.id.password_text_field)))
        assertEquals(0, third.view<AutoCompleteTextView>(R.id.username_text_field).adapter.count)
        assertEquals("", prefs.getString(Constants.getSharedPrefKeyPassword(), "")) // nor keeps its password
    }

    @Test
    fun locationPermissionAskedAtStartUnlessGranted() {
        val s = loginScreen()
        // A fresh screen asks for fine location; once the permission is granted, the next screen
        // asks for nothing, so lastRequestedPermission stays null.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(s).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(shadowOf(loginScreen()).lastRequestedPermission)
    }

    @Test
    fun wrongPasswordShowsRedFieldsAndUnknownAccountDropsFingerprint() {
        val s = loginScreen()
        s.submit("demo", "wrong")
        // A wrong password keeps the screen open, shows the reminder, clears the password field
        // and swaps the field's left icon to the red one, identified by resource id.
        assertTrue(waitFor { s.view<View>(R.id.wrong_password_reminder_text_view).visibility == View.VISIBLE })
        assertEquals("", s.text(R.id.password_text_field))
        val icon = s.view<EditText>(R.id.password_text_field).compoundDrawables[0]
        assertEquals(R.drawable.icon_pw_red, shadowOf(icon).createdFromResId)
        assertFalse(s.isFinishing)
        // an account the server no longer knows loses its fingerprint binding
        prefs.edit().putInt(Constants.getSharedPreKeyLoginType(), 1).putString(Constants.getSharedPreKeyFingerprintBindingUserID(), "ghost").commit()
        s.submit("ghost", "x")
        assertTrue(waitFor { prefs.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "") == "" })
        assertEquals(0, prefs.getInt(Constants.getSharedPreKeyLoginType(), 1))
    }

    @Test
    fun unsupportedAndSuspendedAccountsShowDialogs() {
        val s = loginScreen()
        // Two server-side rejections: one account is reported as unsupported in the dialog title,
        // the other as suspended in its message. Confirming the suspended dialog opens the billing
        // link, an intent with no component, hence anyStarted.
        s.submit("vdp", "vdp12345")
        assertTrue(waitFor { runCatching { shadowOf(alert()).title.toString() }.getOrNull() == app.getString(R.string.v2_mg_login_userid_not_supported) })
        s.submit("suspended", "susp1234")
        assertTrue(waitFor { runCatching { message(alert()) }.getOrNull() == app.getString(R.string.v2_mg_login_service_suspend) })
        ok(alert())
        assertEquals(app.getString(R.string.billing_link), anyStarted(s)!!.dataString)
    }

    @Test
    fun rememberMeRefillsFieldsAndPickerFillsPassword() {
        // Logs in with two accounts, ticking remember-me only when the restored state left it
        // unticked, so both are saved and the last one refills the fields.
        for ((user, pw) in listOf("demo" to "demo1234", "sub1" to "sub12345")) {
            val s = loginScreen()
            val remember = s.view<CheckBox>(R.id.remember_me_checkBox)
            if (!remember.isChecked) remember.performClick()
            s.submit(user, pw)
            nextStarted(s)
        }
        val s = loginScreen()
        assertEquals(listOf("sub1", "sub12345"), listOf(s.text(R.id.username_text_field), s.text(R.id.password_text_field)))
        assertTrue(s.view<CheckBox>(R.id.remember_me_checkBox).isChecked)
        val name = s.view<AutoCompleteTextView>(R.id.username_text_field)
        // Typing d filters the saved accounts down to one. The popup is reached by reflection on
        // AutoCompleteTextView's private mPopup, and clicking its only row must fill both the name
        // and that account's password.
        name.setText("d")
        assertTrue(waitFor { name.adapter.count == 1 })
        name.performClick() // the tap opens the drop-down of saved accounts
        assertTrue(name.isPopupShowing)
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(name) as ListPopupWindow
        val rows = popup.listView!!
        rows.performItemClick(rows.adapter.getView(0, null, rows), 0, 0) // tap the only row
        idle()
        assertEquals(listOf("demo", "demo1234"), listOf(s.text(R.id.username_text_field), s.text(R.id.password_text_field)))
    }

    /** Logs in as demo (remember-me as given) and binds the fingerprint login to demo in its settings screen. */
    private fun bindFingerprint(remember: Boolean) {
        val s = loginScreen()
        // The click toggles remember-me, so passing true ticks it on a fresh screen.
        if (remember) s.click(R.id.remember_me_checkBox)
        s.submit("demo", "demo1234")
        nextStarted(s)
        // Ticking the checkbox in the fingerprint settings binds the logged-in account.
        launch(FingerprintActivity::class.java).click(R.id.fingerprint_checkbox)
    }

    @Test
    fun uncheckingRememberMeWarnsFingerprintUser() {
        bindFingerprint(remember = true)
        // Unticking remember-me on a fingerprint-bound account shows a warning: cancel must keep
        // the tick and the binding, and OK must drop both. The default "x" passed to getString
        // means the final check passes only if the binding was stored as empty rather than
        // removed.
        val s = loginScreen()
        val remember = s.view<CheckBox>(R.id.remember_me_checkBox)
        assertTrue(remember.isChecked)
        remember.performClick()
        idle()
        assertTrue(screen(alert().window!!.decorView).contains(app.getString(R.string.v2_mg_bio_uncheck_remember_me_disable_fast_login)))
        alert().findViewById<Button>(R.id.cancel_button).performClick()
        idle()
        assertTrue(remember.isChecked) // cancel keeps remember-me and the binding
        assertEquals("demo", prefs.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), ""))
        remember.performClick()
        idle()
        alert().findViewById<Button>(R.id.ok_button).performClick()
        idle()
        assertFalse(remember.isChecked)
        assertEquals("", prefs.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "x"))
        assertEquals(0, prefs.getInt(Constants.getSharedPreKeyLoginType(), 1))
    }

    @Test
    fun fingerprintQuickLogin() {
        bindFingerprint(remember = false)
        // The shadow is configured before the screen opens, so the screen finds hardware and an
        // enrolled finger and shows its dialog.
        val fp: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        fp.setIsHardwareDetected(true)
        fp.setHasEnrolledFingerprints(true)
        val s = loginScreen()
        // Remember-me was off, so the name field starts empty and is filled only by the successful
        // fingerprint login.
        assertEquals("", s.text(R.id.username_text_field))
        val dialog = s.fragmentManager.findFragmentByTag(FingerprintDialogFragment.FRAGMENT_TAG) as DialogFragment
        assertTrue(dialog.dialog.isShowing)
        // A failed match leaves the dialog up and starts nothing; only a success may start the
        // main screen.
        fp.authenticationFails()
        idle()
        assertTrue(dialog.dialog.isShowing)
        assertTrue(started(s).isEmpty())
        fp.authenticationSucceeds()
        assertEquals(MainActivity::class.java.name, nextStarted(s).component!!.className)
        assertEquals("demo", s.text(R.id.username_text_field))
    }

    @Test // the fingerprint dialog the system brings back with the screen leaves the one that can log in
    fun fingerprintDialogAfterRecreationStillLogsIn() {
        bindFingerprint(remember = false)
        val fp: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        fp.setIsHardwareDetected(true)
        fp.setHasEnrolledFingerprints(true)
        // Recreating the activity brings the dialog fragment back. Exactly one
        // FingerprintDialogFragment must exist afterwards, and that one must still complete the
        // login.
        val c = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup()
        c.recreate()
        idle()
        @Suppress("DEPRECATION")
        assertEquals(1, c.get().fragmentManager.fragments.filterIsInstance<FingerprintDialogFragment>().size)
        fp.authenticationSucceeds()
        assertEquals(MainActivity::class.java.name, nextStarted(c.get()).component!!.className)
    }

    @Test
    fun loginStoresServerGeofence() {
        login()
        // Login must store the server's geofence for demo, with enable 0 and method 1, and mark
        // the data ready. The list mixes floats and ints, so each entry is compared with its own
        // type.
        val row = GeoFencingDatabaseHandler(app).getGeoDatasByUserId("demo")!!
        assertEquals(listOf(25.033f, 121.5654f, 150f, 0, 1), listOf(row.lat, row.long, row.radius, row.enable, row.method))
        assertTrue(GlobalInfo.sGeofencingDataReady)
    }

    @Test
    fun geofenceAtLoginSkipsMissingDataAndRefreshesEnabledRow() {
        val s = loginScreen()
        // An account without a server geofence stores no row and leaves the ready flag false. Then
        // an enabled local row for demo is added; logging in as demo must replace its position and
        // radius with the server's while keeping enable at 1, where a login without a row stores
        // 0, and must also set sEnableGeoFencing.
        s.submit("sub1", "sub12345") // no geofence on the server
        nextStarted(s)
        assertFalse(GlobalInfo.sGeofencingDataReady)
        assertNull(GeoFencingDatabaseHandler(app).getGeoDatasByUserId("sub1"))
        GeoFencingDatabaseHandler(app).addGeofencing(GeoFencingData("demo", "00:1D:94:0A:2B:3C", "demo", 1f, 2f, 50f, 1, 3, 1))
        login()
        val row = GeoFencingDatabaseHandler(app).getGeoDatasByUserId("demo")!!
        assertEquals(listOf(25.033f, 121.5654f, 150f, 1, 1), listOf(row.lat, row.long, row.radius, row.enable, row.method))
        assertTrue(GlobalInfo.sEnableGeoFencing)
    }

    @Test
    fun lockedAccountUnlockedByCaptcha() {
        val s = loginScreen()
        // A locked account's login opens the captcha screen and finishes the login screen; the
        // captcha image is waited for as a decoded bitmap.
        s.submit("locked", "locked1234")
        val captcha = follow(s)
        assertTrue(captcha is LoginCaptchaActivity && s.isFinishing)
        val image = captcha.view<android.widget.ImageView>(R.id.captcha_image)
        assertTrue(waitFor { (image.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null }) // the image the server sent
        // A rejected code shows the description again, and the server still marks the account
        // locked. An accepted code shows the restored dialog, returns to login and unlocks the
        // account on the server.
        captcha.type(R.id.captcha_input, "XXXX")
        captcha.click(R.id.submit_button)
        assertTrue(waitFor { captcha.text(R.id.message_text) == app.getString(R.string.v2_login_captcha_description) })
        assertTrue(user("locked")!!["locked"].asBoolean)
        captcha.type(R.id.captcha_input, "7K3P")
        captcha.click(R.id.submit_button)
        assertTrue(waitFor { runCatching { message(alert()) }.getOrNull() == app.getString(R.string.v2_mg_login_account_restored_ok) })
        ok(alert())
        assertEquals(LoginActivity::class.java.name, nextStarted(captcha).component!!.className)
        assertFalse(user("locked")!!["locked"].asBoolean)
    }

    @Test
    fun forgotPasswordMailsKnownIdAndRefusesUnknown() {
        val s = loginScreen()
        s.click(R.id.forget_password_text_view)
        val forgot = follow(s)
        assertTrue(forgot is LoginForgetPasswordActivity)
        // An unknown id is refused with a toast. A known id produces exactly one outbox mail to
        // that account's address, then a confirmation whose OK returns to login and finishes this
        // screen.
        forgot.type(R.id.username_text_field, "nobody")
        forgot.click(R.id.submit_button)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.v2_mg_user_not_exist) })
        forgot.type(R.id.username_text_field, "sub1")
        forgot.click(R.id.submit_button)
        assertTrue(waitFor { runCatching { message(alert()) }.getOrNull() == app.getString(R.string.v2_mg_forget_pw_mail_sent) })
        assertEquals("sub1@example.com", srv.state().getAsJsonArray("outbox").single().asJsonObject["to"].asString)
        ok(alert())
        assertEquals(LoginActivity::class.java.name, nextStarted(forgot).component!!.className)
        assertTrue(forgot.isFinishing)
    }

    /** Login screen → new user → step 1 → Next: the wizard at the registration step. */
    private fun registrationStep(): Activity {
        // new_user_button opens the wizard, and Next on its first step leads to the registration
        // form.
        val s = loginScreen()
        s.click(R.id.new_user_button)
        val wizard = follow(s)
        wizard.click(R.id.next_button)
        return wizard
    }

    /**
     * Fills the registration form with a matching password pair and an email built from the id,
     * then presses Next.
     */
    private fun Activity.register(id: String, mac: String) {
        type(R.id.userid_editText, id)
        type(R.id.password_editText, "secret99")
        type(R.id.password_confirm_editText, "secret99")
        type(R.id.email_editText, "$id@example.com")
        type(R.id.mac_editText, mac)
        click(R.id.next_button)
    }

    @Test
    fun newUserWizardGoesToRegistrationStep() {
        val wizard = registrationStep()
        // Reaching the form also sets the global flag for registering a new panel user.
        assertTrue(wizard is RegisterUserActivity)
        assertTrue(GlobalInfo.sRegisterNewPanelUser) // panel picked
        assertTrue(fragmentIn(wizard) is RegisterUserFragment2)
    }

    @Test
    fun acceptedRegistrationReachesFinishedPageAndBilling() {
        val wizard = registrationStep()
        // An accepted registration shows the finished page and stores the given MAC for the
        // account. Next then asks about billing, and OK opens the billing link and finishes the
        // wizard.
        wizard.register("newbie", "00:1D:94:0A:2B:3E")
        assertTrue(waitFor { fragmentIn(wizard) is RegisterUserFragmentFinished })
        assertEquals("00:1D:94:0A:2B:3E", user("newbie")!!["mac"].asString)
        wizard.click(R.id.next_button)
        ok(alert()) // "Go to the billing page"
        assertEquals(app.getString(R.string.billing_link), anyStarted(wizard)!!.dataString)
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun refusedRegistrationStaysOnForm() {
        val wizard = registrationStep()
        // Server refusals appear as toasts carrying the server's own text and are polled. The
        // password mismatch is refused locally, so its toast is read at once. The form stays in
        // place, and no newbie account exists.
        wizard.register("demo", "00:1D:94:0A:2B:3E") // account exists
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "name exists" })
        wizard.register("newbie", "00:1D:94:0A:2B:99") // no such panel
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "panel not found" })
        wizard.type(R.id.password_confirm_editText, "other")
        wizard.click(R.id.next_button)
        assertEquals(app.getString(R.string.v2_mg_pw_wrong), ShadowToast.getTextOfLatestToast())
        assertTrue(fragmentIn(wizard) is RegisterUserFragment2)
        assertNull(user("newbie"))
    }

    @Test
    fun leavingWizardAsksFirst() {
        val wizard = registrationStep()
        // Back is delivered through onKeyDown; the wizard must ask first and finish only after OK.
        wizard.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertEquals(app.getString(R.string.v2_wifi_wizard_exit_alert), message(alert()))
        assertFalse(wizard.isFinishing)
        ok(alert())
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun wifiSetupOpensFromLoginButton() {
        val s = loginScreen()
        s.click(R.id.wifiSetupButton)
        // The Wi-Fi wizard opens with its MAC hint and a location-permission alert. Next without
        // that permission leads to the leave-the-app description step.
        val wifi = follow(s)
        assertTrue(wifi is WifiSetupActivity)
        assertEquals(app.getString(R.string.v2_wifi_wizard_start_info_mac), wifi.text(R.id.descriptionA))
        assertEquals(app.getString(R.string.v2_mg_android_permission_coarse_location), message(alert()))
        wifi.click(R.id.next_button) // without the location permission: the leave-the-app description
        assertTrue(fragmentIn(wifi) is WifiSetupFragment2_LeaveAppDescription)
    }

    @Test
    fun gatedLoginButtonsStayHidden() {
        val s = loginScreen()
        // These buttons stay hidden, and tapping call and setting_showhide starts nothing and
        // reveals nothing.
        for (id in listOf(R.id.lanButton, R.id.installer_login_button, R.id.cctv_image_view))
            assertEquals(View.GONE, s.view<View>(id).visibility)
        s.click(R.id.call_image_view)
        s.click(R.id.setting_showhide)
        assertTrue(started(s).isEmpty())
        assertEquals(View.GONE, s.view<View>(R.id.lanButton).visibility)
    }

    @Test
    fun pushTokenRegisteredAtLogin() {
        login()
        // Login stores a push token in preferences and registers it on the server under
        // mobile_token with os android. The safe calls let the poll return false until that record
        // exists.
        val token = prefs.getString("gcm_registration_id", "")!!
        assertTrue(token.isNotEmpty())
        assertTrue(waitFor { user("demo")!!["mobile_token"]?.asJsonObject?.get("token")?.asString == token })
        assertEquals("android", user("demo")!!["mobile_token"].asJsonObject["os"].asString)
    }

    @Test
    fun websocketPushUpdatesDeviceList() {
        val main = login()
        // Waits for the original name, then keeps pushing a rename from the server until the new
        // name is drawn, and finally checks that the old name is gone.
        assertTrue(waitFor { screen(main.window.decorView).contains("Front Door") })
        assertTrue(waitFor { srv.pushDeviceStatus("zb-0001", "name", "Garage Door"); screen(main.window.decorView).contains("Garage Door") })
        assertFalse(screen(main.window.decorView).contains("Front Door"))
    }
}
