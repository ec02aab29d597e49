/*
 * Multidex application that installs LeakCanary outside its analyzer process and gives access to
 * the resulting RefWatcher through getRefWatcher.
 */
package com.garlenex.fourSecure

import android.content.Context
import android.support.multidex.MultiDexApplication

import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher

class MyApplication : MultiDexApplication() {
    companion object {
        lateinit var instance: MyApplication
            private set

        fun getRefWatcher(context: Context): RefWatcher? {
            val application: MyApplication = context.applicationContext as MyApplication
            return application.mRefWatcher
        }
    }

    private var mRefWatcher: RefWatcher? = null

    override fun onCreate() {
        super.onCreate()

        // In the analyzer process, neither field is set, so instance stays uninitialized and
        // getRefWatcher returns null.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            mRefWatcher = LeakCanary.install(this)

            instance = this
        }
    }
}
