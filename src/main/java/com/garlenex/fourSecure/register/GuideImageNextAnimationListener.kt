/*
 * Listens for the end of an ImageView's outgoing animation, then switches the view to the given
 * image resource and plays animIn on it.
 */
package com.garlenex.fourSecure.register

import android.view.animation.Animation
import android.widget.ImageView

class GuideImageNextAnimationListener(private val v: ImageView, private val image: Int, private val animIn: Animation) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        v.setImageResource(image)
        v.startAnimation(animIn)
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
