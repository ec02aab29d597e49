/*
 * Stores users' device bindings in a local SQLite table and converts rows to and from
 * BRPDBindData. onCreate builds the single table, and onUpgrade drops and rebuilds it, so stored
 * bindings are lost when the version changes. addBind first deletes every row with the same MAC
 * under any user. As long as rows are added through addBind, each MAC therefore appears on at most
 * one row. The lookup methods query by user, MAC or device ID and read columns by their position
 * in the projection, while updateBind and the delete methods match rows by user ID and MAC.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class BRPDDatabaseHandler(context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        val DATABASE_NAME = "brpd_db"
        /**
         * Raising this number makes onUpgrade run on existing installs, which empties the binding
         * table.
         */
        val DATABASE_VERSION = 1
        val TABLE_BINDS = "brpd_binding"
        val KEY_ID = "id"
        val KEY_USER_ID = "user_id"
        val KEY_MAC = "mac"
        val KEY_NAME = "name"
        val KEY_DEVICE_ID = "device_id"
        val KEY_LOW_BATTERY = "low_battery"
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) { //create binding table
        // Because id is an INTEGER PRIMARY KEY, SQLite assigns it on insert. No column has a
        // UNIQUE constraint, so the table itself does not stop duplicate user/MAC pairs; only
        // addBind's delete step keeps them apart.
        val CREATE_BIND_TABLE = "CREATE TABLE " + TABLE_BINDS + "("+ KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_USER_ID + " TEXT," + KEY_MAC + " TEXT," + KEY_NAME + " TEXT," +
                KEY_DEVICE_ID + " TEXT," + KEY_LOW_BATTERY + " INTEGER" + ")"
        sqLiteDatabase.execSQL(CREATE_BIND_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_BINDS)
        onCreate(sqLiteDatabase)
    }

    //binding
    fun addBind(bind_data: BRPDBindData) {
        // Removes any earlier binding of this MAC, whoever owned it. Binding a device again
        // therefore moves it to the new user instead of adding a second row.
        this.deleteAllBindByMac(bind_data.mac)
        //add bind
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_USER_ID, bind_data.user_id)
        values.put(KEY_MAC, bind_data.mac)
        values.put(KEY_NAME, bind_data.name)
        values.put(KEY_DEVICE_ID, bind_data.device_id)
        values.put(KEY_LOW_BATTERY, bind_data.lowB)

        // insert returns the new row id, or -1 on failure; that result is not used here.
        db.insert(TABLE_BINDS, null, values)
        db.close()
    }

    /**
     * Returns every binding stored for user_id, in no fixed order since no sort order is given.
     */
    fun getBindDatas(user_id:String): ArrayList<BRPDBindData>{
        val dataList = ArrayList<BRPDBindData>()
        val db = this.readableDatabase

        // Column order matters here: the reads below use positions 1 to 5, and position 0 (id) is
        // never read.
        val projection = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val selection = KEY_USER_ID+"=?"
        val selectionArgs = arrayOf(user_id)
        val sortOrder: String? = null
        val limit: String? = null
        val cursor = db.query(TABLE_BINDS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        // When nothing matches, the method returns an empty list rather than null.
        if(cursor.count > 0){
            cursor.moveToFirst()
            do{
                val user_id = cursor.getString(1)
                val mac = cursor.getString(2)
                val name = cursor.getString(3)
                val device_id = cursor.getString(4)
                val low = cursor.getInt(5)
                val bind_data = BRPDBindData(user_id, mac, name, device_id , low)
                dataList.add(bind_data)
            }while (cursor.moveToNext())
        }
        cursor.close()

        return dataList
    }

    fun getBindByMac(user_id: String, mac: String): BRPDBindData? {
        val db = this.readableDatabase

        val projection = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val selection = KEY_USER_ID+"=? AND "+ KEY_MAC+"=?"
        val selectionArgs = arrayOf(user_id, mac)
        val sortOrder: String? = null
        val limit: String? = null
        val cursor = db.query(TABLE_BINDS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        var bind_data:BRPDBindData? = null
        // Exactly one row is required. Zero matches give null, and so do two or more, for example
        // if the same user/MAC pair had been stored twice.
        if(cursor.count == 1) {
            cursor.moveToFirst()
            val user_id = cursor.getString(1)
            val mac = cursor.getString(2)
            val name = cursor.getString(3)
            val device_id = cursor.getString(4)
            val low = cursor.getInt(5)
            bind_data = BRPDBindData(user_id, mac, name, device_id,  low)
        }
        cursor.close()

        return bind_data
    }

    fun getBindByUserID(user_id:String): BRPDBindData?{
        val db = this.readableDatabase

        val projection = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val selection = KEY_USER_ID+"=?"
        val selectionArgs = arrayOf(user_id)
        val sortOrder: String? = null
        val limit: String? = null
        val cursor = db.query(TABLE_BINDS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        var bind_data:BRPDBindData? = null
        // Unlike the other single-row lookups, this accepts any number of matches and returns only
        // the first row. If a user has several bindings, which one comes back depends on SQLite's
        // row order, since no sort is given.
        if(cursor.count > 0) {
            cursor.moveToFirst()
            val user_id = cursor.getString(1)
            val mac = cursor.getString(2)
            val name = cursor.getString(3)
            val device_id = cursor.getString(4)
            val low = cursor.getInt(5)
            bind_data = BRPDBindData(user_id, mac, name, device_id,  low)
        }
        cursor.close()

        return bind_data
    }

    fun isBindwithDeviceID(user_id:String, device_id:String): Boolean {
        // True only when getBindByDeviceID finds exactly one matching row, so zero or several
        // matches both give false.
        return this.getBindByDeviceID(user_id, device_id) != null
    }

    fun getBindByDeviceID(user_id:String, device_id:String): BRPDBindData?{
        val db = this.readableDatabase

        val projection = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val selection = KEY_USER_ID+"=? AND "+ KEY_DEVICE_ID+"=?"
        val selectionArgs = arrayOf(user_id, device_id)
        val sortOrder: String? = null
        val limit: String? = null
        val cursor = db.query(TABLE_BINDS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        var bind_data:BRPDBindData? = null
        if(cursor.count == 1) {
            cursor.moveToFirst()
            val user_id = cursor.getString(1)
            val mac = cursor.getString(2)
            val name = cursor.getString(3)
            val device_id = cursor.getString(4)
            val low = cursor.getInt(5)
            bind_data = BRPDBindData(user_id, mac, name, device_id,  low)
        }
        cursor.close()

        return bind_data
    }

    fun getBindByDeviceMac(device_mac:String): BRPDBindData?{
        val db = this.readableDatabase

        val projection = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        // Matches on MAC alone, across all users. addBind's delete step keeps this to a single
        // row; if more than one row matches, the method returns null.
        val selection = KEY_MAC+"=?"
        val selectionArgs = arrayOf(device_mac)
        val sortOrder: String? = null
        val limit: String? = null
        val cursor = db.query(TABLE_BINDS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        var bind_data:BRPDBindData? = null
        if(cursor.count == 1) {
            cursor.moveToFirst()
            val user_id = cursor.getString(1)
            val mac = cursor.getString(2)
            val name = cursor.getString(3)
            val device_id = cursor.getString(4)
            val low = cursor.getInt(5)
            bind_data = BRPDBindData(user_id, mac, name, device_id,  low)
        }
        cursor.close()

        return bind_data
    }

    fun updateBind(bind_data: BRPDBindData): Int {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_USER_ID, bind_data.user_id)
        values.put(KEY_MAC, bind_data.mac)
        values.put(KEY_NAME, bind_data.name)
        values.put(KEY_DEVICE_ID, bind_data.device_id)
        values.put(KEY_LOW_BATTERY, bind_data.lowB)

        // The WHERE clause uses the object's own user_id and mac, so this call cannot change those
        // two fields. Only name, device_id and low_battery are rewritten. Returns the number of
        // rows changed, which is 0 when no binding matches.
        return db.update(TABLE_BINDS, values,
                KEY_USER_ID + " = ? AND " + KEY_MAC + " = ?",
                arrayOf(bind_data.user_id,  bind_data.mac))
    }

    fun deleteBind(user_id:String, mac: String): Boolean {
        val db = this.readableDatabase

        val projection = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val selection = KEY_USER_ID+"=? AND "+ KEY_MAC+"=?"
        val selectionArgs = arrayOf(user_id, mac)
        val sortOrder: String? = null
        val limit: String? = null
        val cursor = db.query(TABLE_BINDS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        // The delete runs only when the query found a row; the method returns true whether or not
        // anything was removed.
        if(cursor.moveToFirst())
        {
            db.delete(TABLE_BINDS, selection, selectionArgs)
        }
        cursor.close()
        return true
    }

    fun deleteAllBindByMac(mac: String): Boolean {
        val db = this.readableDatabase

        val projection = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val selection = KEY_MAC+"=?"
        val selectionArgs = arrayOf(mac)
        val sortOrder: String? = null
        val limit: String? = null
        val cursor = db.query(TABLE_BINDS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        if(cursor.moveToFirst())
        {
            // Deletes every row with this MAC, whatever its user_id; addBind relies on this before
            // inserting.
            db.delete(TABLE_BINDS, selection, selectionArgs)
        }
        cursor.close()
        return true
    }
}
