/*
 * Contract with a single callback, onBackKeyPressed, for fragments that react to the back key
 * themselves.
 */
package com.garlenex.fourSecure

interface BackPressedFragment {
    fun onBackKeyPressed()
}
