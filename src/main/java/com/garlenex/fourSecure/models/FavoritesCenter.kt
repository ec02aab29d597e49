package com.garlenex.fourSecure.models

import android.content.Context

/** The user's favourite devices; created at start-up, nothing in this slice reads them yet. */
class FavoritesCenter private constructor() {

    companion object {
        private var sInstance: FavoritesCenter? = null

        /**
         * One instance, made on the first call and returned by every later one.
         */
        fun getInstace(context: Context): FavoritesCenter {
            if (sInstance == null) {
                sInstance = FavoritesCenter()
            }
            return sInstance!!
        }
    }
}
