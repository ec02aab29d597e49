/*
 * Exercises the Automation and healthcare parts of the main screen under Robolectric against the
 * server from TestApp.server(). Tests change that server through srv.live() inside
 * synchronized(srv), open a page, and compare the text rendered by screen() with rooms or records
 * read back through srv.state(). Each test that uses tab(), list() or menu() assigns main first,
 * because all three read it. roomsPage() waits on settle(), so the rooms list reflects the server
 * rather than leftovers, and the TestApp.Ends rule wraps every test.
 */
package com.garlenex.fourSecure

import android.app.Activity
import android.app.AlertDialog
import android.support.design.widget.TabLayout
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toolbar
import com.garlenex.fourSecure.TestApp.click
import com.garlenex.fourSecure.TestApp.follow
import com.garlenex.fourSecure.TestApp.latestDialog
import com.garlenex.fourSecure.TestApp.launch
import com.garlenex.fourSecure.TestApp.live
import com.garlenex.fourSecure.TestApp.login
import com.garlenex.fourSecure.TestApp.nextStarted
import com.garlenex.fourSecure.TestApp.screen
import com.garlenex.fourSecure.TestApp.text
import com.garlenex.fourSecure.TestApp.view
import com.garlenex.fourSecure.TestApp.waitFor
import com.garlenex.fourSecure.haTab.device.deviceDetail.AQSDetailFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.haTab.room.RoomAddDeviceActivity
import com.garlenex.fourSecure.haTab.room.RoomDetailActivity
import com.garlenex.fourSecure.haTab.rule.EditConditionActivity
import com.garlenex.fourSecure.haTab.rule.EditTriggerActivity
import com.garlenex.fourSecure.healthcareTab.HCUserSelectActivity
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** HA jobs: Automation tab rooms and devices, AQS detail, healthcare rows and user picker, rule-editor cancel. */
@RunWith(RobolectricTestRunner::class)
class HaTest {
    @get:Rule val ends = TestApp.Ends()
    private val srv = TestApp.server()
    /**
     * Assigned by each test that uses the helpers below; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    /**
     * Every helper here reads or edits only the first panel in the given state.
     */
    private fun panel(s: JsonObject) = s.getAsJsonArray("panels")[0].asJsonObject

    /**
     * Room names in server order from a snapshot, so assertions also check that an added room
     * lands last.
     */
    private fun roomNames() = panel(srv.state()).getAsJsonArray("rooms").map { it.asJsonObject["room_name"].asString }

    /**
     * Idles after the click so that whatever the tab change posts has run before the caller looks
     * at views.
     */
    private fun tab(i: Int) { main.view<TabLayout>(R.id.tabs).getChildAt(i).performClick(); TestApp.idle() }

    private fun list() = main.view<ViewGroup>(R.id.recycler_view)

    /** Logs in, lets [edit] change the server's live state, opens the Automation tab's rooms page. */
    private fun roomsPage(edit: (JsonObject) -> Unit = {}): ViewGroup {
        main = login()
        // The edit runs on the live state, under the server's lock, before any tab opens, so the
        // page's first request already sees it.
        synchronized(srv) { edit(panel(srv.live())) }
        tab(1)
        main.click(R.id.room_button)
        assertTrue(TestApp.settle()) // the server's rooms, not only those a former login left in RoomsCenter
        return list()
    }

    private fun menu() = main.view<Toolbar>(R.id.toolbar).menu

    /**
     * The add item lives in the toolbar menu; its visibility separates the rooms page (shown) from
     * the devices page (hidden).
     */
    private fun addButton() = menu().findItem(R.id.add_button)

    /**
     * Opens the add dialog through the menu item and asserts the item handled the action. It then
     * types the name and confirms, and idle() lets a refusal dialog or the follow-up screen appear
     * before the caller checks.
     */
    private fun enterRoomName(name: String) {
        assertTrue(menu().performIdentifierAction(R.id.add_button, 0))
        val d = latestDialog() as AlertDialog
        d.findViewById<EditText>(R.id.room_name_edit_text).setText(name)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idle()
    }

    @Test // HA-1
    fun automationTabOpensItsDevicesPage() {
        // Tab 1 with the device button leads to the devices page, which lists Lamp, titles the
        // toolbar as the automation device page and hides the add item.
        main = login()
        tab(1)
        main.click(R.id.device_button)
        assertTrue(waitFor { screen(list()).contains("Lamp") })
        assertEquals(main.getString(R.string.v2_hd_automation_device), main.view<Toolbar>(R.id.toolbar).title.toString())
        assertFalse(addButton().isVisible)
    }

    @Test // HA-2
    fun roomsPageListsTheServersRooms() {
        val list = roomsPage()
        // The expected text requires the two names to be adjacent and in server order.
        assertTrue(waitFor { screen(list).contains("Living Room\nKitchen") })
        assertTrue(addButton().isVisible)
        assertEquals(main.getString(R.string.v2_hd_room), main.view<Toolbar>(R.id.toolbar).title.toString())
    }

    @Test // HA-2: no rooms on the server
    fun roomsPageShowsTheEmptyNotice() {
        // JsonObject.add replaces the existing rooms member with an empty array, so the server has
        // no rooms; the page then shows its empty notice and hides the list.
        roomsPage { it.add("rooms", JsonArray()) }
        assertTrue(waitFor { main.view<android.view.View>(R.id.list_empty).isShown })
        assertFalse(list().isShown)
    }

    @Test // HA-3
    fun addingARoomPostsItAndOpensItsDevicePicker() {
        val list = roomsPage()
        // Its result is not asserted; it only waits for the list to load before the room is added.
        waitFor { screen(list).contains("Kitchen") }
        enterRoomName("Bedroom")
        // The new room starts the device picker carrying its name. Launching that intent shows the
        // name, and the server's rooms gain the new room at the end.
        val next = nextStarted(main)
        assertEquals(RoomAddDeviceActivity::class.java.name, next.component!!.className)
        assertEquals("Bedroom", launch(RoomAddDeviceActivity::class.java, next).text(R.id.room_name_text_view))
        assertEquals(listOf("Living Room", "Kitchen", "Bedroom"), roomNames())
        assertTrue(screen(list).contains("Bedroom"))
    }

    @Test // HA-3: an empty name, a name in use and a ninth room are refused before anything is posted
    fun addingARoomRefusesEmptyDuplicateAndNinthRoom() {
        val list = roomsPage()
        waitFor { screen(list).contains("Kitchen") }
        // An empty name is refused without any dialog check, while a name in use must raise the
        // name-exists dialog; neither changes the server's two rooms.
        enterRoomName("")
        enterRoomName("Kitchen")
        assertEquals(main.getString(R.string.v2_mg_name_exists_try_another), shadowOf(latestDialog() as AlertDialog).message.toString())
        assertEquals(listOf("Living Room", "Kitchen"), roomNames())
        synchronized(srv) {
            val rooms = panel(srv.live()).getAsJsonArray("rooms")
            // Adds six rooms, numbered 3 to 8, to the existing two, so the panel holds 8 rooms;
            // each carries the same fields as the server's own rooms.
            for (i in 3..8) rooms.add(JsonObject().apply {
                addProperty("room_id", "$i"); addProperty("room_name", "Room $i"); add("img_url", JsonNull.INSTANCE); add("devices", JsonArray())
            })
        }
        // Leaving the tab, coming back and reopening the rooms makes the page read the server
        // again, which shows once the last added room appears.
        tab(0); tab(1); main.click(R.id.room_button)
        assertTrue(waitFor { screen(list()).contains("Room 8") })
        // With 8 rooms present, the add item answers with the max-limit dialog, and the server
        // still holds 8 rooms.
        assertTrue(menu().performIdentifierAction(R.id.add_button, 0))
        assertEquals(main.getString(R.string.v2_mg_max_limit_reached), shadowOf(latestDialog() as AlertDialog).message.toString())
        assertEquals(8, roomNames().size)
    }

    @Test // HA-4
    fun renamingARoomChangesItOnTheServer() {
        val list = roomsPage()
        assertTrue(waitFor { screen(list).contains("Kitchen") })
        // Long-pressing the second row opens a menu whose item 0 is rename; the rename dialog
        // starts with the room's current name.
        list.getChildAt(1).performLongClick()
        shadowOf(latestDialog() as AlertDialog).clickOnItem(0)
        val d = latestDialog() as AlertDialog
        val name = d.findViewById<EditText>(R.id.room_name_edit_text)
        assertEquals("Kitchen", name.text.toString())
        name.setText("Pantry")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { screen(list).contains("Pantry") })
        assertEquals(listOf("Living Room", "Pantry"), roomNames())
    }

    @Test // HA-5
    fun deletingARoomRemovesItOnTheServer() {
        val list = roomsPage()
        assertTrue(waitFor { screen(list).contains("Living Room") })
        // Item 1 of the same menu is delete, which asks for confirmation before anything changes
        // on the server.
        list.getChildAt(0).performLongClick()
        shadowOf(latestDialog() as AlertDialog).clickOnItem(1)
        val confirm = latestDialog() as AlertDialog
        assertEquals(main.getString(R.string.v2_mg_confirm_delete), shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { !screen(list).contains("Living Room") })
        assertEquals(listOf("Kitchen"), roomNames())
    }

    @Test // HA-6
    fun tappingARoomOpensItsDetail() {
        val list = roomsPage()
        assertTrue(waitFor { screen(list).contains("Kitchen") })
        // A plain tap on a row opens that room's detail screen, which carries the room's name.
        list.getChildAt(1).performClick()
        val detail = follow(main)
        assertTrue(detail is RoomDetailActivity)
        assertEquals("Kitchen", detail.text(R.id.room_name_text_view))
    }

    @Test // HA-7: no caller; hosted in the main screen's container the way the Automation tab hosts its pages
    fun aqsDetailShowsTheCo2LevelAndFollowsThePush() {
        main = login()
        // Waits until the device named Air Quality is listed, so the panel's devices have loaded
        // before the fragment is shown.
        assertTrue(waitFor { screen(list()).contains("Air Quality") })
        // The fragment replaces the container's content directly, and idle() lets the commit and
        // the first layout run.
        main.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, AQSDetailFragment.newInstance("zb-0003")).commit()
        TestApp.idle()
        val img = main.view<ImageView>(R.id.co2_level_img)
        assertEquals("CO2", main.text(R.id.co2_text_view))
        // The image is identified by the resource id Robolectric records when it creates a
        // drawable. It must start green and, after the server's co2Level push below, switch to
        // red.
        assertTrue(waitFor { shadowOf(img.drawable).createdFromResId == R.drawable.indicator_co_2_green_l })
        // pushed again until the websocket, which connects in the background, has delivered it
        assertTrue(waitFor { srv.pushDeviceStatus("zb-0003", "co2Level", "3"); shadowOf(img.drawable).createdFromResId == R.drawable.indicator_co_2_red_l })
    }

    @Test // HA-11
    fun healthcareRowsShowTheLatestMeasurement() {
        // The default zone is saved here and restored in finally, so the change cannot leak into
        // later tests in the same process even when an assertion fails. Asia/Taipei is UTC+8 with
        // no daylight saving, so the expected clock text is fixed.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei")) // the server's times are UTC, shown in the phone's zone
        try {
            main = login()
            tab(2)
            assertTrue(waitFor { screen(list()).contains("Blood Pressure") })
            val s = screen(list())
            // s is the failure message, showing the whole list text; the row must carry the user,
            // the local time and the three readings, one per line.
            assertTrue(s, s.contains("Grandpa") && s.contains("2024/05/02\n15:00") && s.contains("122\n79\n68"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test // HA-11: a row shown for a scale, then bound again to a blood pressure meter, shows its user block again
    fun rowReboundFromScaleToBloodPressureShowsTheUser() {
        val c = Robolectric.buildActivity(MainActivity::class.java, TestApp.loginIntent()).setup() // kept, to pause and resume it
        main = c.get()
        // Changes the type field of device zb-0004 in the live state under the lock; it is called
        // once before the tab opens and once after.
        val type = { t: String -> synchronized(srv) { panel(srv.live()).getAsJsonArray("devices").map { it.asJsonObject }.first { it["sid"].asString == "zb-0004" }.addProperty("type", t) } }
        type("device_type.weight_scale")
        tab(2)
        // With the device typed as a scale, the Blood Pressure row is listed but without the
        // user's name.
        assertTrue(TestApp.settle() && screen(list()).contains("Blood Pressure") && !screen(list()).contains("Grandpa"))
        type("device_type.bpm")
        c.pause().resume() // the list is read again, and its row bound again
        assertTrue(waitFor { screen(list()).contains("Grandpa") })
    }

    @Test // HA-12 (+ HA-10 store read by the detail and the rows)
    fun userPickerPicksTheDevicesHealthUser() {
        main = login()
        // Adds a second health user and a newer blood-pressure record for her on the same device,
        // before the tab opens.
        synchronized(srv) {
            val p = panel(srv.live())
            p.getAsJsonArray("health_users").add(JsonObject().apply { addProperty("user_id", "2"); addProperty("name", "Grandma") })
            p.getAsJsonArray("health_records").add(JsonObject().apply {
                addProperty("record_id", "3"); addProperty("user_id", "2"); addProperty("sid", "zb-0004"); addProperty("type", "device_type.bpm")
                addProperty("time", "2024-05-03T08:00:00.000Z"); addProperty("systolic", "135"); addProperty("diastolic", "88"); addProperty("pulse", "75")
            })
        }
        tab(2)
        assertTrue(TestApp.settle() && screen(list()).contains("Grandpa")) // the server's records, with Grandma's
        // The first row opens its detail, which names the current user; tapping that name starts
        // the picker for a result.
        list().getChildAt(0).performClick()
        val detail = follow(main)
        assertEquals("Grandpa", detail.text(R.id.user_text_view))
        detail.click(R.id.user_text_view)
        val ask = nextStarted(detail)
        val picker = launch(HCUserSelectActivity::class.java, ask)
        assertEquals("Grandpa\nGrandma\n", screen(picker.view(R.id.recycler_view)))
        // Picking the second row must finish the picker with RESULT_OK. receiveResult hands that
        // result to the detail by hand, because the two screens were launched separately here.
        picker.view<ViewGroup>(R.id.recycler_view).getChildAt(1).performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(detail).receiveResult(ask, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Grandma", detail.text(R.id.user_text_view))
        assertEquals("1", HealthUsersDatabaseHandler(detail).getUser("1", "4")!!.user_id)
        // Leaving the tab and coming back must show the new user together with her readings.
        tab(0); tab(2)
        assertTrue(waitFor { screen(list()).contains("Grandma") && screen(list()).contains("135\n88\n75") })
    }

    /**
     * Launches an editor directly, taps cancel and expects a confirmation. The editor may finish
     * only after the positive button is pressed, and then with RESULT_CANCELED.
     */
    private fun cancelAsksAndLeaves(cls: Class<out Activity>) {
        val editor = launch(cls)
        editor.click(R.id.cancel_button)
        val ask = latestDialog() as AlertDialog
        assertEquals(editor.getString(R.string.v2_mg_confirm_cancel), shadowOf(ask).message.toString())
        assertFalse(editor.isFinishing)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idle()
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
    }

    @Test // HA-13: no caller in the first commit; its host activity launched directly
    fun conditionEditorCancelAsksAndLeaves() = cancelAsksAndLeaves(EditConditionActivity::class.java)

    @Test // HA-14: no caller in the first commit; its host activity launched directly
    fun triggerEditorCancelAsksAndLeaves() = cancelAsksAndLeaves(EditTriggerActivity::class.java)
}
