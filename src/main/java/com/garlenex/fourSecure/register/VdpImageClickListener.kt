package com.garlenex.fourSecure.register

import android.view.View
import android.widget.RadioButton

class VdpImageClickListener(private val radioButton: RadioButton) : View.OnClickListener {

    /**
     * This lets the image act as a larger tap target for the same radio button.
     */
    override fun onClick(v: View) {
        radioButton.isChecked = true
    }
}
