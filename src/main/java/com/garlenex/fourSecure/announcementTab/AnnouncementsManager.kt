/*
 * Fetches the announcement list from NOTICE_SERVICE through Volley and parses it with Gson. It
 * caches the list in SharedPreferences as one JSON map keyed by GlobalInfo.sUserID. requestUpdate
 * copies read flags from the cached list onto the fetched one by id, then tells the listener
 * whether anything changed. On a network error, it falls back to the cached list. One instance is
 * shared process-wide and holds the application context.
 */
package com.garlenex.fourSecure.announcementTab

import android.content.Context
import android.content.SharedPreferences
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

class AnnouncementsManager private constructor(private val contextRef: WeakReference<Context>) {

    /**
     * The preference file is named after this class's full name.
     */
    private val KEY_PREF = javaClass.name
    private val KEY_ANNOUNCEMENT_LIST = "announcement_list"

    private val mSharedPreferences by lazy {
        contextRef.get()!!.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE)
    }

    /**
     * Example: cached [id 1 read] and fetched [id 1, id 2]. Id 1 becomes read, id 2 keeps its
     * parsed flag, and the lists differ in size, so shouldUpdate is true.
     */
    fun requestUpdate(listener: OnUpdateListener?) {
        update { newData ->
            val oldData = restoreAnnouncements()
            if (oldData != null) {
                setHasReadAnnouncement(newData, oldData)
                // Uses list equality, element by element through Announcement's equals, after the
                // flags have been copied across.
                listener?.onUpdated(newData != oldData, newData)
            } else {
                // No cache for this user, so the fetched list is always taken.
                listener?.onUpdated(true, newData)
            }
        }
    }

    private fun update(updateDataListener: (ArrayList<Announcement>) -> Unit) {
        val url = HomePortalCommands.NOTICE_SERVICE
        val request = object : StringRequest(Request.Method.GET,
                                             url,
                                             Response.Listener<String> { response ->
                                                 val type = object : TypeToken<ArrayList<Announcement>>(){}.type
                                                 // If parsing yields null, the callback is skipped
                                                 // and the listener never fires.
                                                 Gson().fromJson<ArrayList<Announcement>>(response, type)?.let(updateDataListener)
                                             },
                                             Response.ErrorListener { updateDataListener(restoreAnnouncements() ?: ArrayList()) }) {}
        val requestQueue = VolleySingleton.getInstance(contextRef.get()!!).requestQueue
        requestQueue.add(request)
    }

    private fun setHasReadAnnouncement(newData: ArrayList<Announcement>, oldData: ArrayList<Announcement>) {

        // Compares every pair of entries; if ids repeat in the old list, the last match wins.
        for (i in 0 until newData.size) {
            for (j in 0 until oldData.size) {
                if (newData[i].id == oldData[j].id) {
                    newData[i].hasRead = oldData[j].hasRead
                }
            }
        }
    }

    interface OnUpdateListener {

        fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>)
    }

    /**
     * Reads, changes and rewrites the whole map, so other users' lists survive and only this
     * user's entry is replaced. apply writes asynchronously.
     */
    fun saveAnnouncements(data : ArrayList<Announcement>) {
        var dataMap: HashMap<String, ArrayList<Announcement>>? = restoreDataMap()
        if (dataMap == null) {
            dataMap = HashMap()
        }

        dataMap!!.put(GlobalInfo.sUserID,data)

        val gson = Gson()
        val type = object : TypeToken<HashMap<String, ArrayList<Announcement>>>(){}.type
        val json = gson.toJson(dataMap, type)
        mSharedPreferences.edit().putString(KEY_ANNOUNCEMENT_LIST, json).apply()
    }

    /**
     * Null when nothing is stored or the current user has no entry.
     */
    fun restoreAnnouncements(): ArrayList<Announcement>? {
        val dataMap = restoreDataMap()
        if (dataMap != null && dataMap.containsKey(GlobalInfo.sUserID)) {
            return dataMap.get(GlobalInfo.sUserID)
        }
        return null
    }

    private fun restoreDataMap(): HashMap<String, ArrayList<Announcement>>? {
        val json = mSharedPreferences.getString(KEY_ANNOUNCEMENT_LIST, "")
        val type = object : TypeToken<HashMap<String, ArrayList<Announcement>>>(){}.type
        return Gson().fromJson(json, type)
    }

    companion object {

        private var mInstance: AnnouncementsManager? = null

        fun instance(context: WeakReference<Context>): AnnouncementsManager {

            // Only the first call builds the instance; later calls ignore the context passed in.
            if (mInstance == null) {
                synchronized(this) {
                    mInstance = AnnouncementsManager(WeakReference(context.get()!!.applicationContext))
                }
            }
            return mInstance!!
        }
    }
}
