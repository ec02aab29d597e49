package com.garlenex.fourSecure.homeTab

import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SecomZ1ModeChangeFragment

// Camera pager of the Secom Z1 home; follows the area chosen in SecomZ1ModeChangeFragment.
class ViewPagerCameraFragment : Fragment(), SecomZ1ModeChangeFragment.OnAreaChangedListener {

    /**
     * Stays 0 until the first onAreaChanged call.
     */
    var mArea = 0

    fun setArea(area: Int) {
        mArea = area
    }

    /**
     * Keeps mArea in step with the area picked on the mode screen.
     */
    override fun onAreaChanged(area: Int) {
        setArea(area)
    }

    companion object {
        fun newInstance(): ViewPagerCameraFragment {
            return ViewPagerCameraFragment()
        }
    }
}
