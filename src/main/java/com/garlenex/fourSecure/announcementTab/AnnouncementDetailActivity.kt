/*
 * Hosts AnnouncementDetailFragment in a single-fragment activity; newIntent packs the Announcement
 * into the intent as a Serializable extra under a private key.
 */
package com.garlenex.fourSecure.announcementTab

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class AnnouncementDetailActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        // The fragment is created without arguments, so the announcement travels only in the
        // activity's intent extra.
        return AnnouncementDetailFragment.newInstance()
    }

    companion object {
        private const val EXTRA_ANNOUNCEMENT = "extra_announcement"

        fun newIntent(context: Context?, announcement: Announcement): Intent {
            val intent = Intent(context, AnnouncementDetailActivity::class.java)
            intent.putExtra(EXTRA_ANNOUNCEMENT, announcement)
            return intent
        }
    }
}
