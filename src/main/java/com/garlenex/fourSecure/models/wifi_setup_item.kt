package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.R

class wifi_setup_item {
    var nType = 0

    fun getImage() : Int {
        var resId = 0

        when (nType) {
            1 -> resId = R.drawable.btn_newuser_z_1
            2 -> resId = R.drawable.btn_newuser_vdp
            3 -> resId = R.drawable.btn_newuser_r_1
            4 -> resId = R.drawable.btn_newuser_r_3
            else -> resId = R.drawable.btn_newuser_h
        }

        return resId
    }

}
