package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.GlobalInfo

/** The current panel. */
class Panel {
    /**
     * Stays 1 until PANEL_AREA returns at least one area.
     */
    var mNumberOfAreas: Int = 1

    companion object {
        private const val ZX_FW_PREFIX = "ZX" // firmware version prefix of ZX-series panels

        /**
         * Case-sensitive; depends on sFMVersion having been filled in.
         */
        fun isZXPanel(): Boolean = GlobalInfo.sFMVersion.startsWith(ZX_FW_PREFIX)
    }
}
