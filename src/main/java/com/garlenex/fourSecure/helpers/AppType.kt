/*
 * Picks the app variant from the build flavor: "gx_tw" gives _GX, and any other flavor gives
 * _4Secure.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.BuildConfig

enum class AppType {
    _4Secure, _4Control, _4Door, _4Both, _GX;

    companion object {
        val current: AppType
            get() = when (BuildConfig.FLAVOR) {
                "gx_tw" -> _GX
                else -> _4Secure
            }
    }
}
