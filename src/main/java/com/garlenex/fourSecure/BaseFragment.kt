/*
 * Base fragment that registers each fragment with the application's ref watcher when its view is
 * destroyed, and logs resume and destroy tagged with the concrete subclass name.
 */
package com.garlenex.fourSecure

import android.support.v4.app.Fragment

import com.garlenex.fourSecure.helpers.LogUtils

open class BaseFragment : Fragment() {
    override fun onDestroyView() {
        super.onDestroyView()
        // Throws if the fragment has no activity; a null watcher skips the watch.
        val refWatcher = MyApplication.getRefWatcher(activity!!)
        refWatcher?.watch(this)
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i("climax.4secure", "[" + this.javaClass.simpleName + "][onResume] ")
    }


    override fun onDestroy() {
        super.onDestroy()
        LogUtils.w("climax.4secure", "[" + this.javaClass.simpleName + "][onDestroy] ")
    }
}
