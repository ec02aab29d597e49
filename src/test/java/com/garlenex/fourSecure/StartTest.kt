package com.garlenex.fourSecure

import android.content.Intent
import com.garlenex.fourSecure.TestApp.screen
import com.garlenex.fourSecure.login.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** LOGIN-1, and the README's start command: the launcher starts LoginActivity; prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsLoginScreen() {
        TestApp.server()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.garlenex.fourSecure", LoginActivity::class.java.name)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        TestApp.idle()
        val shown = screen(activity.window.decorView)
        println("=== Login screen ===\n$shown")
        assertTrue(shown, shown.contains("username_text_field") && shown.contains(com.garlenex.fourSecure.helpers.Helper.getVersion()))
    }
}
