/*
 * Maps nType to a drawable resource for a setup item.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.Constants

class wifi_setup_item {
    var nType = 0

    /**
     * Any nType outside the four Constants cases falls back to btn_newuser_h.
     */
    fun getImage() : Int {
        var resId = 0

        when (nType) {
            Constants.WIFI_SETUP_ITEM_Z1 -> resId = R.drawable.btn_newuser_z_1
            Constants.WIFI_SETUP_ITEM_VDP -> resId = R.drawable.btn_newuser_vdp
            Constants.WIFI_SETUP_ITEM_R1 -> resId = R.drawable.btn_newuser_r_1
            Constants.WIFI_SETUP_ITEM_R3 -> resId = R.drawable.btn_newuser_r_3
            else -> resId = R.drawable.btn_newuser_h
        }

        return resId
    }

}
