/*
 * Checks four SQLite stores under Robolectric, each through a handler built on the test
 * application. Each test adds rows, reads them back by their key values and updates one, checking
 * the count the update reports. Each ends by showing that a key with no row reads as null; three
 * of the tests reach that by deleting. The Ends rule runs before and after every test.
 */
package com.garlenex.fourSecure

import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB.TaiseiaDatabaseHandler
import com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB.TaiseiaSetting
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** HA-8, HA-9, HA-10, BRPD-13: the SQLite stores through their handlers' own methods. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    @get:Rule val ends = TestApp.Ends()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun taiseiaSettingsStore() {
        val db = TaiseiaDatabaseHandler(app)
        db.addSetting(TaiseiaSetting("Living A/C", "7", "cool"))
        // The setting was added with three values, so the test expects the remaining two to come
        // back as the defaults "25" and "1".
        assertEquals(TaiseiaSetting("Living A/C", "7", "cool", "25", "1"), db.getTaiseiaSetting("Living A/C", "7", "cool"))
        // The update is expected to report one changed row, and the next read shows the new
        // setpoint.
        assertEquals(1, db.updateTaiseiaSetting(TaiseiaSetting("Living A/C", "7", "cool", "22", "3")))
        assertEquals("22", db.getTaiseiaSetting("Living A/C", "7", "cool")!!.setpoint)
        assertNull(db.getTaiseiaSetting("Living A/C", "7", "heat"))
    }

    @Test
    fun tagGroupStore() {
        val db = TagGroupsDatabaseHandler(app)
        db.addTag(TagGroup("Lights", "3"))
        assertEquals(TagGroup("Lights", "3"), db.getTag("Lights", "3"))
        // The update passes a TagGroup with the same name and id and only two fields set, and the
        // next read checks that both were stored.
        assertEquals(1, db.updateTag(TagGroup("Lights", "3").apply { dimmer = "9"; thermostat_heat = "21" }))
        val tag = db.getTag("Lights", "3")!!
        assertEquals(listOf("9", "21"), listOf(tag.dimmer, tag.thermostat_heat))
        assertTrue(db.deleteTag("Lights", "3"))
        assertNull(db.getTag("Lights", "3"))
    }

    @Test
    fun healthUserStore() {
        val db = HealthUsersDatabaseHandler(app)
        db.addUser(HealthUser("1", "12"))
        // A user added with two values reads back with user_id "0", which the update below
        // replaces with "4".
        assertEquals(HealthUser("1", "12", "0"), db.getUser("1", "12"))
        assertEquals(1, db.updateUser(HealthUser("1", "12", "4")))
        assertEquals("4", db.getUser("1", "12")!!.user_id)
        assertNull(db.getUser("1", "13"))
        // This handler's delete method is named deleteTag; after it the same key reads as null.
        db.deleteTag("1", "12")
        assertNull(db.getUser("1", "12"))
    }

    @Test
    fun brpdBindingStore() {
        val db = BRPDDatabaseHandler(app)
        db.addBind(BRPDBindData("demo", "AA:BB", "Bed", "5", 0))
        db.addBind(BRPDBindData("demo", "CC:DD", "Sofa", "6", 0))
        // After this add, demo's list holds only CC:DD, and a lookup by mac alone finds the sub1
        // row named "Bed 2".
        db.addBind(BRPDBindData("sub1", "AA:BB", "Bed 2", "5", 0)) // a mac binds to one user only
        assertEquals(listOf("CC:DD"), db.getBindDatas("demo").map { it.mac })
        assertEquals("Bed 2", db.getBindByDeviceMac("AA:BB")!!.name)
        assertTrue(db.isBindwithDeviceID("demo", "6"))
        // Only the last value changes, from 0 to 1, and it reads back as lowB.
        assertEquals(1, db.updateBind(BRPDBindData("demo", "CC:DD", "Sofa", "6", 1)))
        assertEquals(1, db.getBindByMac("demo", "CC:DD")!!.lowB)
        db.deleteBind("demo", "CC:DD")
        // CC:DD is deleted and AA:BB has moved to sub1, so demo has no binding left and device "6"
        // no longer matches.
        assertNull(db.getBindByUserID("demo"))
        assertFalse(db.isBindwithDeviceID("demo", "6"))
    }
}
