/*
 * Keeps HealthUser records in one SQLite table, using the area and zone pair as the lookup key for
 * every read, update and delete. addUser inserts rows without checking that pair first. The table
 * has no unique constraint, so duplicates can build up, and getUser then finds no match.
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class HealthUsersDatabaseHandler (context: Context): SQLiteOpenHelper(context, DATABASE_NAME,null, DATABASE_VERSION){

    companion object {

        val DATABASE_NAME = "health_db"
        val DATABASE_VERSION = 1

        val TABLE_USERS = "users"

        val KEY_ID = "id"
        val KEY_AREA = "area"
        val KEY_ZONE = "zone"
        val KEY_USERID = "user_id"
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // The id column is INTEGER PRIMARY KEY, so SQLite assigns it, since addUser never supplies
        // one.
        val CREATE_TAGS_TABLE = ("CREATE TABLE " + TABLE_USERS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_AREA + " TEXT,"
                + KEY_ZONE + " TEXT,"
                + KEY_USERID + " TEXT)")

        sqLiteDatabase.execSQL(CREATE_TAGS_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, so every stored row is lost before onCreate rebuilds
        // it empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_USERS")
        onCreate(sqLiteDatabase)
    }

    fun addUser(user: HealthUser) {
        val db = this.writableDatabase
        val values = ContentValues()

        values.put(KEY_AREA, user.area)
        values.put(KEY_ZONE, user.zone)
        values.put(KEY_USERID, user.user_id)

        db.insert(TABLE_USERS, null, values)
        db.close()
    }

    fun getUser(area: String, zone: String): HealthUser? {

        val db = this.readableDatabase
        var user: HealthUser? = null

        val cursor = db.query(
                TABLE_USERS,
                arrayOf(KEY_ID,
                        KEY_AREA,
                        KEY_ZONE,
                        KEY_USERID),
                "$KEY_AREA=? AND $KEY_ZONE=?",
                arrayOf(area, zone),
                null,
                null,
                null,
                null)

        // Only a single exact match yields a user; zero or several rows for the pair give null.
        if (cursor.count == 1) {
            cursor.moveToFirst()
            // Indexes 1 to 3 follow the projection order: area, zone, user_id; id at 0 is not
            // read.
            user = HealthUser( cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3))
        }
        cursor.close()
        return user
    }

    fun updateUser(user: HealthUser): Int {

        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_AREA, user.area)
        values.put(KEY_ZONE, user.zone)
        values.put(KEY_USERID, user.user_id)
        // The filter uses the record's own area and zone, so only user_id can change; returns rows
        // matched, 0 if none.
        return db.update(TABLE_USERS,
                values,
                "$KEY_AREA=? AND $KEY_ZONE=?",
                arrayOf(user.area,user.zone))
    }

    fun deleteTag(area: String, zone: String): Boolean {
        val db = this.readableDatabase

        val cursor = db.query(TABLE_USERS,
                arrayOf(KEY_ID,
                        KEY_AREA,
                        KEY_ZONE,
                        KEY_USERID),
                "$KEY_AREA=? AND $KEY_ZONE=?",
                arrayOf(area, zone),
                null,
                null,
                null,
                null)

        // The delete removes every row with this area and zone, not just the first.
        if (cursor.moveToFirst()) {
            db .delete(TABLE_USERS,"$KEY_AREA=? AND $KEY_ZONE=?",arrayOf(area,zone))
        }
        cursor.close()

        return true
    }

}
