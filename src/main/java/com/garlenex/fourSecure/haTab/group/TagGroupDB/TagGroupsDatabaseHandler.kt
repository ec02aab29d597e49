/*
 * Stores TagGroup records in a SQLite table named "tags", one row per stored group, with every
 * setting saved as TEXT. SQLiteOpenHelper creates the table the first time the database is opened
 * and rebuilds it when DATABASE_VERSION changes. Callers insert with addTag, read with getTag,
 * overwrite with updateTag and remove with deleteTag. The last three locate a row by the pair of
 * name and tag_id, never by the integer id column, so that pair acts as the key.
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TagGroupsDatabaseHandler(context: Context)
    : SQLiteOpenHelper(context, TagGroupsDatabaseHandler.DATABASE_NAME, null,
        TagGroupsDatabaseHandler.DATABASE_VERSION) {

    companion object {
        // Database Version
        val DATABASE_VERSION = 3

        // Database Name
        val DATABASE_NAME = "tag_db"

        // table name
        val TABLE_TAGS = "tags"

        // table columns
        val KEY_ID = "id"
        val KEY_NAME = "name" // tag name
        val KEY_TAGID = "tag_id" // tag ID
        val KEY_DIMMER = "dimmer"
        val KEY_HUE_BRIGHT = "hue_bright"
        val KEY_HUE_SAT = "hue_sat"
        val KEY_HUE_HUE = "hue_hue"
        val KEY_HUE_COLOR = "hue_color"
        val KEY_SHUTTER = "shutter"
        val KEY_RADIATOR = "radiator"
        val KEY_THERMOSTAT_MODE = "thermostat_mode"
        val KEY_THERMOSTAT_COOL = "thermostat_cool"
        /**
         * Existing databases hold this exact spelling as the column name. Changing the string
         * changes the schema, so it needs a higher DATABASE_VERSION for the table to be rebuilt.
         */
        val KEY_THERMOSTAT_HEAT = "thermostat_haeat"
        val KEY_THERMOSTAT_COOL_AWAY = "thermostat_cool_away"
        val KEY_THERMOSTAT_HEAT_AWAY = "thermostat_haeat_away"
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {

        // Declaring id as INTEGER PRIMARY KEY lets SQLite assign it on insert. That is why addTag
        // never puts a value for KEY_ID.
        val CREATE_TAGS_TABLE = ("CREATE TABLE " + TABLE_TAGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_TAGID + " TEXT," + KEY_DIMMER + " TEXT," + KEY_HUE_BRIGHT + " TEXT," + KEY_HUE_SAT + " TEXT,"
                + KEY_HUE_HUE + " TEXT," + KEY_HUE_COLOR + " TEXT," + KEY_SHUTTER + " TEXT,"
                + KEY_RADIATOR + " TEXT," + KEY_THERMOSTAT_MODE + " TEXT," + KEY_THERMOSTAT_COOL + " TEXT," + KEY_THERMOSTAT_HEAT + " TEXT,"
                + KEY_THERMOSTAT_COOL_AWAY + " TEXT," + KEY_THERMOSTAT_HEAT_AWAY + " TEXT)")
        sqLiteDatabase.execSQL(CREATE_TAGS_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Runs for any version change, whatever the old and new values are. The table is dropped
        // and recreated empty, so no data carries over.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_TAGS")
        onCreate(sqLiteDatabase)
    }

    /**
     * Writes one new row without checking whether the same name and tag_id pair already exists.
     * The row id that insert returns is discarded, and so is the -1 it returns on failure.
     */
    fun addTag(tag: TagGroup) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_NAME, tag.name)
        values.put(KEY_TAGID, tag.tag_id)
        values.put(KEY_DIMMER, tag.dimmer)
        values.put(KEY_HUE_BRIGHT, tag.hue_bright)
        values.put(KEY_HUE_SAT, tag.hue_sat)
        values.put(KEY_HUE_HUE, tag.hue_hue)
        values.put(KEY_HUE_COLOR, tag.hue_color)
        values.put(KEY_SHUTTER, tag.shutter)
        values.put(KEY_RADIATOR, tag.radiator)
        values.put(KEY_THERMOSTAT_MODE, tag.thermostat_mode)
        values.put(KEY_THERMOSTAT_COOL, tag.thermostat_cool)
        values.put(KEY_THERMOSTAT_HEAT, tag.thermostat_heat)
        values.put(KEY_THERMOSTAT_COOL_AWAY, tag.thermostat_cool_away)
        values.put(KEY_THERMOSTAT_HEAT_AWAY, tag.thermostat_heat_away)
        db.insert(TABLE_TAGS, null, values)

        db.close() // Closing database connection
    }

    /**
     * Returns a TagGroup only when exactly one row matches both name and tag_id. If no row
     * matches, or duplicate rows match, it returns null.
     */
    fun getTag(name: String, tag_id:String): TagGroup? {

        val db = this.readableDatabase

        var _cursor: Cursor? = null
        var _tag: TagGroup? = null
        // The order of this array fixes the cursor indices read below. For example, KEY_ID is at
        // 0, KEY_NAME at 1 and KEY_THERMOSTAT_HEAT_AWAY at 14.
        val _projection = arrayOf(KEY_ID, KEY_NAME, KEY_TAGID, KEY_DIMMER,
                KEY_HUE_BRIGHT, KEY_HUE_SAT, KEY_HUE_HUE, KEY_HUE_COLOR, KEY_SHUTTER,
                KEY_RADIATOR, KEY_THERMOSTAT_MODE, KEY_THERMOSTAT_COOL, KEY_THERMOSTAT_HEAT, KEY_THERMOSTAT_COOL_AWAY, KEY_THERMOSTAT_HEAT_AWAY)

        val _whereClause = "$KEY_NAME=? AND $KEY_TAGID=?"
        val _values = arrayOf(name, tag_id)
        val _groupby = null
        val _having = null
        val _orderby = null
        val _limit = null

        _cursor = db.query(TABLE_TAGS,
                _projection,
                _whereClause,
                _values,
                _groupby,
                _having,
                _orderby,
                _limit)

        if (_cursor.count == 1) {
            _cursor.moveToFirst()

            // Index 0, the id, is skipped. If a column is added or the projection is reordered,
            // each of these getString indices must shift to match.
            val _name = _cursor.getString(1)
            val _tag_id = _cursor.getString(2)
            val _dimmer = _cursor.getString(3)
            val _hue_bright = _cursor.getString(4)
            val _hue_sat = _cursor.getString(5)
            val _hue_hue = _cursor.getString(6)
            val _hue_color = _cursor.getString(7)
            val _shutter = _cursor.getString(8)
            val _radiator = _cursor.getString(9)
            val _thermostat_mode = _cursor.getString(10)
            val _thermostat_cool = _cursor.getString(11)
            val _thermostat_heat = _cursor.getString(12)
            val _thermostat_cool_away = _cursor.getString(13)
            val _thermostat_heat_away = _cursor.getString(14)

            // The arguments are positional, so they must follow the parameter order of the
            // TagGroup constructor. The row id is not passed to it.
            _tag = TagGroup(_name, _tag_id, _dimmer, _hue_bright, _hue_sat, _hue_hue, _hue_color, _shutter, _radiator, _thermostat_mode, _thermostat_cool, _thermostat_heat, _thermostat_cool_away, _thermostat_heat_away)
        }
        _cursor.close()

        return _tag
    }

    /**
     * Finds rows by the name and tag_id held in the given tag, so it cannot rename a group. A
     * changed name or tag_id would match nothing.
     */
    fun updateTag(tag: TagGroup): Int {

        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_NAME, tag.name)
        values.put(KEY_TAGID, tag.tag_id)
        values.put(KEY_DIMMER, tag.dimmer)
        values.put(KEY_HUE_BRIGHT, tag.hue_bright)
        values.put(KEY_HUE_SAT, tag.hue_sat)
        values.put(KEY_HUE_HUE, tag.hue_hue)
        values.put(KEY_HUE_COLOR, tag.hue_color)
        values.put(KEY_SHUTTER, tag.shutter)
        values.put(KEY_RADIATOR, tag.radiator)

        values.put(KEY_THERMOSTAT_MODE, tag.thermostat_mode)
        values.put(KEY_THERMOSTAT_COOL, tag.thermostat_cool)
        values.put(KEY_THERMOSTAT_HEAT, tag.thermostat_heat)
        values.put(KEY_THERMOSTAT_COOL_AWAY, tag.thermostat_cool_away)
        values.put(KEY_THERMOSTAT_HEAT_AWAY, tag.thermostat_heat_away)

        // Returns the number of rows changed. This is 0 when no row matches, and more than 1 if
        // duplicate pairs exist, because all of them are overwritten.
        return db.update(TABLE_TAGS,
                values,
                KEY_NAME + " = ? AND " + KEY_TAGID + "=?",
                arrayOf(tag.name, tag.tag_id))
    }

    /**
     * Returns true whether or not a row was removed, so callers cannot tell a delete from a miss.
     */
    fun deleteTag(name: String, tag_id: String): Boolean {

        val db = this.readableDatabase

        var _cursor: Cursor? = null
        val _projection = arrayOf(KEY_ID, KEY_NAME, KEY_TAGID, KEY_DIMMER,
                KEY_HUE_BRIGHT, KEY_HUE_SAT, KEY_HUE_HUE, KEY_HUE_COLOR, KEY_SHUTTER,
                KEY_RADIATOR, KEY_THERMOSTAT_MODE, KEY_THERMOSTAT_COOL, KEY_THERMOSTAT_HEAT, KEY_THERMOSTAT_COOL_AWAY, KEY_THERMOSTAT_HEAT_AWAY)

        val _whereClause = "$KEY_NAME=? AND $KEY_TAGID=?"
        val _values = arrayOf(name, tag_id)
        val _groupby = null
        val _having = null
        val _orderby = null
        val _limit = null

        _cursor = db.query(TABLE_TAGS,
                _projection,
                _whereClause,
                _values,
                _groupby,
                _having,
                _orderby,
                _limit)

        // The delete runs only when the query found at least one row. It uses the same clause and
        // arguments, so every matching duplicate is removed.
        if (_cursor.moveToFirst()) {
            db.delete(
                    TABLE_TAGS,
                    _whereClause,
                    _values)
        }
        _cursor.close()

        return true
    }
}
