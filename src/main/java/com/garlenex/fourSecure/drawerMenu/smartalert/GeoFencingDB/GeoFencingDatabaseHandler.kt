/*
 * Stores geofences in a local SQLite table that holds at most one row per user id. addGeofencing
 * inserts or overwrites a row, getGeoDatasByUserId reads one user's row, and geoDatas reads every
 * row; all of them convert through readRow and GeoFencingData. Each call opens the database and
 * closes it before returning, so no connection is held between calls.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class GeoFencingDatabaseHandler(context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * onCreate runs only when the database file does not yet exist. A schema change therefore
         * reaches existing installs only through a higher DATABASE_VERSION.
         */
        val DATABASE_NAME = "geofencing_db"
        val DATABASE_VERSION = 1
        val TABLE_GEOFENCING = "geofencing"
        val KEY_USER_ID = "user_id"
        val KEY_MAC_ID = "mac_id"
        val KEY_PANEL_NAME = "panel_name"
        val KEY_LAT = "lat"
        val KEY_LONG = "long"
        val KEY_RADIUS = "radius"
        val KEY_ENABLE = "enable"
        val KEY_METHOD = "method"
        val KEY_IN_GEOFENCING_CLIENT = "in_geofencing_client"
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // Making user_id the primary key is what lets CONFLICT_REPLACE in addGeofencing act as an
        // update.
        val CREATE_GEOFENCING_TABLE = "CREATE TABLE " + TABLE_GEOFENCING + "(" + KEY_USER_ID + " TEXT PRIMARY KEY," +
                KEY_MAC_ID + " TEXT," + KEY_PANEL_NAME + " TEXT," + KEY_LAT + " REAL," + KEY_LONG + " REAL," +
                KEY_RADIUS + " REAL," + KEY_ENABLE + " INTEGER," + KEY_METHOD + " INTEGER," +
                KEY_IN_GEOFENCING_CLIENT + " INTEGER" + ")"
        sqLiteDatabase.execSQL(CREATE_GEOFENCING_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops every stored geofence instead of migrating it.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCING)
        onCreate(sqLiteDatabase)
    }

    /** Inserts the row, or replaces the row of the same user. */
    fun addGeofencing(data: GeoFencingData) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_USER_ID, data.userId)
        values.put(KEY_MAC_ID, data.macId)
        values.put(KEY_PANEL_NAME, data.panelName)
        // A float keeps about seven significant digits, so a latitude such as 25.12345678 is
        // stored as roughly 25.123457.
        values.put(KEY_LAT, data.lat)
        values.put(KEY_LONG, data.long)
        values.put(KEY_RADIUS, data.radius)
        values.put(KEY_ENABLE, data.enable)
        values.put(KEY_METHOD, data.method)
        values.put(KEY_IN_GEOFENCING_CLIENT, data.inGeofencingClient)
        // REPLACE deletes the conflicting row and inserts this one, so no column keeps its old
        // value.
        db.insertWithOnConflict(TABLE_GEOFENCING, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        db.close()
    }

    fun getGeoDatasByUserId(userId: String): GeoFencingData? {
        val db = this.readableDatabase
        val cursor = db.query(TABLE_GEOFENCING, null, KEY_USER_ID + "=?", arrayOf(userId), null, null, null)
        var data: GeoFencingData? = null
        // If no row matches, moveToFirst returns false and the method returns null.
        if (cursor.moveToFirst()) {
            data = readRow(cursor)
        }
        cursor.close()
        db.close()
        return data
    }

    /**
     * This is a getter, not a cached field. Each read queries the table again and returns a new
     * list, which is empty when the table is empty.
     */
    val geoDatas: List<GeoFencingData>
        get() {
            val dataList = ArrayList<GeoFencingData>()
            val db = this.readableDatabase
            val cursor = db.query(TABLE_GEOFENCING, null, null, null, null, null, null)
            while (cursor.moveToNext()) {
                dataList.add(readRow(cursor))
            }
            cursor.close()
            db.close()
            return dataList
        }

    /**
     * Throws IllegalArgumentException if any column is missing from the cursor. The arguments
     * follow the order of the GeoFencingData constructor.
     */
    private fun readRow(cursor: Cursor): GeoFencingData {
        return GeoFencingData(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_MAC_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_PANEL_NAME)),
                cursor.getFloat(cursor.getColumnIndexOrThrow(KEY_LAT)),
                cursor.getFloat(cursor.getColumnIndexOrThrow(KEY_LONG)),
                cursor.getFloat(cursor.getColumnIndexOrThrow(KEY_RADIUS)),
                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ENABLE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_METHOD)),
                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IN_GEOFENCING_CLIENT)))
    }
}
