package com.garlenex.fourSecure

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.server.FakeCloudServer
import com.google.gson.JsonObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared test helper: the server stand-in, launching screens, waiting for Volley's replies. */
object TestApp {
    fun server(): FakeCloudServer = FakeCloudServer.start()

    /** The server's live state, for what a panel does on its own and no endpoint sets (going offline, new records). */
    fun FakeCloudServer.live(): JsonObject = FakeCloudServer::class.java.getDeclaredField("mState").apply { isAccessible = true }.get(this) as JsonObject

    /** The fragments in the main screen's tab container. */
    fun shown(main: MainActivity) = main.supportFragmentManager.fragments.filter { it !is MainFragment }.map { it.javaClass }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A test class's rule. When a test ends, it cancels what the app's request queue still holds and waits until
     *  those requests are finished, so that no reply of this test reaches the next one's set-up (Volley delivers no
     *  cancelled request), and none is left unfinished, which would hold back every later request to its URL.
     *  When a test starts, it also cancels what a former test's background threads sent after that. */
    class Ends : ExternalResource() {
        override fun before() = cancel()
        // The wait's result is not checked: after 3 s the test ends even if requests are still
        // held.
        override fun after() { cancel(); waitFor(3000) { inFlight().isEmpty() } }
        // A filter that returns true matches every request in the queue.
        private fun cancel() = queue().cancelAll(RequestQueue.RequestFilter { true })
    }

    private fun queue() = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).requestQueue

    /** The requests the app's queue holds: sent and not finished yet. */
    private fun inFlight() = (RequestQueue::class.java.getDeclaredField("mCurrentRequests").apply { isAccessible = true }.get(queue()) as Set<*>)
        .let { synchronized(it) { it.map { r -> r as Request<*> } } }

    /** Idles until the app's request queue holds nothing that can still deliver: every reply to what was sent so far has come. */
    fun settle() = waitFor { inFlight().all { it.isCanceled } }

    /** Idles the main looper until [cond] holds (Volley replies arrive through it), at most [ms]. */
    fun waitFor(ms: Long = 8000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Idling first lets replies already posted to the main looper arrive before the check.
            idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return cond()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        // setup() takes the activity through create, start and resume to visible.
        val a = Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()
        idle()
        return a
    }

    /** Waits for the next activity of this app that [a] starts and returns its intent. */
    fun nextStarted(a: Activity): Intent {
        var found: Intent? = null
        waitFor {
            var i = shadowOf(a).nextStartedActivity
            // A started intent without a component is implicit and names no activity of this app,
            // so it is skipped.
            while (i != null && i.component == null) i = shadowOf(a).nextStartedActivity
            found = i
            i != null
        }
        return found ?: throw AssertionError("no activity started")
    }

    /** Launches the activity of this app that [a] starts next. */
    fun follow(a: Activity): Activity {
        val i = nextStarted(a)
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(i.component!!.className) as Class<Activity>, i)
    }

    /** The visible texts and controls under [v], one per line (what a user sees). */
    fun screen(v: View): String {
        // A hidden or gone view drops its whole subtree, children included.
        if (v.visibility != View.VISIBLE) return ""
        val kind = v.javaClass.simpleName
        // EditText comes first because it is a TextView too. An EditText without an id (id not
        // above 0) prints only its kind, since getResourceEntryName needs a real id.
        val own = when (v) {
            is EditText -> "[$kind ${v.resources.getResourceEntryName(v.id.takeIf { it > 0 } ?: return "[$kind]\n")}: '${v.text}']\n"
            is TextView -> if (v.text.isNullOrBlank()) "" else (if (v.isClickable) "[$kind '${v.text}']\n" else "${v.text}\n")
            else -> ""
        }
        val children = if (v is android.view.ViewGroup) (0 until v.childCount).joinToString("") { screen(v.getChildAt(it)) } else ""
        return own + children
    }

    fun <T : View> Activity.view(id: Int): T = findViewById<T>(id) ?: throw AssertionError("no view ${resources.getResourceName(id)}")

    fun Activity.type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun Activity.click(id: Int) { view<View>(id).performClick(); idle() }

    fun Activity.text(id: Int): String = view<TextView>(id).text.toString()

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Logs in from the login screen and returns the started main screen. */
    fun login(user: String = "demo", password: String = "demo1234"): MainActivity {
        // server() runs first here; loginIntent alone uses the server as it already is.
        server()
        return launch(MainActivity::class.java, loginIntent(user, password))
    }

    /** Logs in from the login screen against the server as it is (no reset) and returns the main screen's intent. */
    fun loginIntent(user: String = "demo", password: String = "demo1234"): Intent {
        val login = launch(LoginActivity::class.java)
        login.type(R.id.username_text_field, user)
        login.type(R.id.password_text_field, password)
        login.click(R.id.submit_button)
        return nextStarted(login)
    }
}
