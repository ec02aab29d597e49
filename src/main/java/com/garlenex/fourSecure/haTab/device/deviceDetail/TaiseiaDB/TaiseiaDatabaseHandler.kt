/*
 * Keeps per-device settings in a single SQLite table, with one row for each combination of name,
 * device id and mode. addSetting inserts rows, getTaiseiaSetting reads them back and
 * updateTaiseiaSetting rewrites them, and all three match on that same three-column key. The table
 * has no unique constraint on the key, so callers must check for an existing row before inserting.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TaiseiaDatabaseHandler(contex: Context) :
    SQLiteOpenHelper(contex, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        /**
         * Raising this number makes onUpgrade drop and recreate the table, which discards every
         * stored setting.
         */
        val DATABASE_VERSION = 2
        val DATABASE_NAME = "taiseia_db"
        val TABLE_TAGS = "taiseia_settings"

        val KEY_ID = "id"
        val KEY_NAME = "name"
        val KEY_DEVICEID = "device_id"
        val KEY_MODE = "mode"
        val KEY_SETPOINT = "setpoint"
        val KEY_FANSPEED = "fanspeed"
    }
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // 建立設定表。
        val CREATE_TAGS_TABLE = ("CREATE TABLE " + TABLE_TAGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_DEVICEID + " TEXT,"
                + KEY_MODE + " TEXT,"
                + KEY_SETPOINT + " TEXT,"
                + KEY_FANSPEED + " TEXT)")

        sqLiteDatabase.execSQL(CREATE_TAGS_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change wipes the stored rows; no data is migrated to the new table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_TAGS")
        onCreate(sqLiteDatabase)
    }

    /**
     * The id column is left out, so SQLite assigns it as the rowid. The connection is closed once
     * the insert returns.
     */
    fun addSetting(settings: TaiseiaSetting) { //for insert data to database
        val db = writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, settings.name)
        values.put(KEY_DEVICEID, settings.deviceid)
        values.put(KEY_MODE, settings.mode)
        values.put(KEY_SETPOINT, settings.setpoint)
        values.put(KEY_FANSPEED, settings.fanspeed)
        db.insert(TABLE_TAGS, null, values)
        db.close()
    }

    fun getTaiseiaSetting(name: String, deviceid:String, mode:String): TaiseiaSetting? {
        // 資料庫讀取模式
        val db = readableDatabase

        // 讀取所有欄位內容
        val PROJECTION = arrayOf(
            KEY_ID,
            KEY_NAME,
            KEY_DEVICEID,
            KEY_MODE,
            KEY_SETPOINT,
            KEY_FANSPEED
        )
        // 查詢條件式
        val SELECTION = "$KEY_NAME=? AND $KEY_DEVICEID=? AND $KEY_MODE=?"
        // 查詢條件值
        val SELECTION_ARGS = arrayOf(name, deviceid, mode)

        // 限定查詢結果的行數
        val LIMIT: String? = null

        // 資料庫查詢
        val cursor: Cursor? = db.query(
            TABLE_TAGS,
            PROJECTION,
            SELECTION,
            SELECTION_ARGS,
            null,
            null,
            null,
            LIMIT
        )

        // Stays null unless exactly one row matches, so a missing key and duplicate rows for the
        // same key both yield null.
        var retSetting: TaiseiaSetting? = null
        // 處理查詢結果
        if (cursor!!.count == 1) { // 找到該設定
            cursor.moveToFirst() // 準備給讀取資料用
            with(cursor) {
                // 取得欄位內容
                val getname = cursor.getString(1)  // 第 1 欄為 name
                val getdeviceid = cursor.getString(2)  // 第 2 欄為 device_id
                val getmode = cursor.getString(3)  // 第 3 欄為 mode
                val getsetpoint = cursor.getString(4)  // 第 4 欄為 setpoint
                val getfanspeed = cursor.getString(5)  // 第 5 欄為 fanspeed
                // 回傳結果
                retSetting = TaiseiaSetting(getname, getdeviceid, getmode, getsetpoint, getfanspeed)
            }
        }
        // The cursor is closed on both paths, whether or not a setting was found.
        cursor.close()
        return retSetting
    }

    fun updateTaiseiaSetting(settings: TaiseiaSetting): Int {

        // 取得資料庫連線，使用寫入模式
        val db = writableDatabase

        // 設定新的值
        val values = ContentValues()
        values.put(KEY_NAME, settings.name)  // 設定 name 的值
        values.put(KEY_DEVICEID, settings.deviceid)  // 設定 device_id 的值
        values.put(KEY_MODE, settings.mode)  // 設定 mode 的值
        values.put(KEY_SETPOINT, settings.setpoint)  // 設定 setpoint 的值
        values.put(KEY_FANSPEED, settings.fanspeed)  // 設定 fanspeed 的值

        // 設定查詢條件
        val WHERE = "$KEY_NAME=? AND $KEY_DEVICEID=? AND $KEY_MODE=?"  // WHERE 語法
        // The key columns are also written back in values with the same strings, so in effect only
        // setpoint and fanspeed change. The return value is the number of rows updated; 0 means no
        // row has that key, and addSetting is needed instead.
        val WHERE_ARGS = arrayOf(settings.name, settings.deviceid, settings.mode)  // 查詢參數

        // 執行資料庫更新動作
        return db.update(
            TABLE_TAGS,  // 資料表名稱
            values,      // 更新的資料內容
            WHERE,       // 查詢條件
            WHERE_ARGS   // 查詢參數
        )
    }
}
