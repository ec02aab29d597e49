package com.garlenex.fourSecure.models

import android.content.Context
import com.garlenex.fourSecure.GlobalInfo

/** The user's favourite devices (by SID), kept on the phone. */
class FavoritesCenter private constructor(context: Context) {

    private val mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "com.garlenex.fourSecure.models.FavoritesCenter"
        private var sInstance: FavoritesCenter? = null

        fun getInstace(context: Context): FavoritesCenter {
            if (sInstance == null) {
                sInstance = FavoritesCenter(context.applicationContext)
            }
            return sInstance!!
        }
    }

    fun getFavorites(): Set<String> = mPrefs.getStringSet(GlobalInfo.sUserID, null) ?: emptySet()

    fun isFavorite(sid: String): Boolean = getFavorites().contains(sid)

    fun setFavorite(sid: String, favorite: Boolean) {
        val set = HashSet(getFavorites())
        if (favorite) set.add(sid) else set.remove(sid)
        mPrefs.edit().putStringSet(GlobalInfo.sUserID, set).apply()
    }
}
