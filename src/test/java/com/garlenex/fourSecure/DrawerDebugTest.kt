package com.garlenex.fourSecure

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Spinner
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.follow
import com.garlenex.fourSecure.TestApp.latestDialog
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.server
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.type
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrawerDebugTest {
    private val srv = server()
    @Test
    fun dbg() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val m = login()
        println("DBG header " + waitFor { m.text(R.id.email_text_view) == "demo@example.com" })
        val ui = TestApp.launch(UserInfoActivity::class.java)
        println("DBG ui " + waitFor { ui.text(R.id.userid_text_view) == "demo" })
        val sp1 = ui.view<Spinner>(R.id.date_format_spinner)
        TestApp.waitFor(2000) { false }
        val sp2 = ui.view<Spinner>(R.id.date_format_spinner)
        println("DBG same spinner " + (sp1 === sp2) + " sel " + sp2.selectedItemPosition + " count " + (ui.findViewById<android.view.ViewGroup>(R.id.fragment_container)).childCount)
        val l = sp2.onItemSelectedListener
        sp2.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) { println("DBG fired " + pos); Throwable().printStackTrace(System.out); l.onItemSelected(p, v, pos, id) }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        TestApp.waitFor(500) { false }
        println("DBG screen\n" + TestApp.screen(ui.window.decorView))
        println("DBG sel " + ui.view<Spinner>(R.id.date_format_spinner).selectedItemPosition + " " + srv.state().getAsJsonArray("users")[0].asJsonObject["date_format"])
        ui.click(R.id.email_editText)
        println("DBG dialogs " + org.robolectric.shadows.ShadowDialog.getShownDialogs().size)
        val d = org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it !is android.app.ProgressDialog } as AlertDialog
        println("DBG dialog " + d + " showing " + d.isShowing + " btn " + d.getButton(AlertDialog.BUTTON_POSITIVE))
        d.findViewById<EditText>(R.id.email_editText).setText("me@home.tw")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.waitFor(3000) { false }
        println("DBG toast " + ShadowToast.getTextOfLatestToast() + " showing " + d.isShowing)
        println("DBG state " + srv.state().getAsJsonArray("users")[0])
        ui.view<Spinner>(R.id.date_format_spinner).setSelection(2)
        TestApp.waitFor(3000) { false }
        println("DBG state2a " + srv.state().getAsJsonArray("users")[0].asJsonObject["date_format"])
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        TestApp.waitFor(3000) { false }
        println("DBG state2 " + srv.state().getAsJsonArray("users")[0])
        ui.click(R.id.phone_editText)
        val a = follow(ui)
        a.type(R.id.phone_editText, "0955123456")
        a.click(R.id.btn_save)
        TestApp.waitFor(3000) { false }
        println("DBG phone finishing " + a.isFinishing + " toast " + ShadowToast.getTextOfLatestToast())
        println("DBG state3 " + srv.state().getAsJsonArray("users")[0])
    }
}
