/*
 * Launches LoginActivity under Robolectric with a MAIN intent in the LAUNCHER category, after
 * starting TestApp's server. It then runs the main looper's queued work and prints the visible
 * texts and controls read from the window's view tree. When native graphics are on, it also draws
 * that view tree into a PNG. The test passes only if the printed text names the username field and
 * contains the string Helper.getVersion returns.
 */
package com.garlenex.fourSecure

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.garlenex.fourSecure.TestApp.screen
import com.garlenex.fourSecure.login.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** LOGIN-1, and the README's start command: the launcher starts LoginActivity; prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val ends = TestApp.Ends()
    @Test
    fun launcherShowsLoginScreen() {
        TestApp.server()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.garlenex.fourSecure", LoginActivity::class.java.name)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // Runs what the main looper has queued, so that work posted during set-up is on screen
        // before it is read.
        TestApp.idle()
        val shown = screen(activity.window.decorView)
        println("=== Login screen ===\n$shown")
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val root = activity.window.decorView
            // The bitmap takes the decor view's laid-out width and height, so the PNG covers the
            // whole window; PNG ignores the quality of 100.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/login-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/login-screen.png")
        }
        assertTrue(shown, shown.contains("username_text_field") && shown.contains(com.garlenex.fourSecure.helpers.Helper.getVersion()))
    }
}
