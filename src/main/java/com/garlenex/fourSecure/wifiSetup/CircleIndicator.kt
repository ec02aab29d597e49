/*
 * Draws a row of small circles, one per step, filled for the current step and outlined for the
 * others. setCount changes the size, so it asks for a new layout; setCurrent only redraws.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

// Step dots of the Wi-Fi setup wizard: `count` dots, the `current` one filled.
class CircleIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var mCount = 0
    private var mCurrent = 0
    /**
     * 4 dp in pixels; each dot takes a cell four radii wide, so on density 2 the dots sit 32 px
     * apart, and 3 dots measure 96 px wide by 16 px high, plus padding.
     */
    private val mRadius = 4 * resources.displayMetrics.density
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setCount(count: Int) {
        mCount = count
        requestLayout()
        invalidate()
    }

    fun setCurrent(current: Int) {
        mCurrent = current
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (mCount * mRadius * 4).toInt() + paddingLeft + paddingRight
        val height = (mRadius * 2).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mPaint.strokeWidth = mRadius / 2
        for (i in 0 until mCount) {
            // A current outside 0 until count matches no dot, so every dot is drawn outlined.
            mPaint.style = if (i == mCurrent) Paint.Style.FILL else Paint.Style.STROKE
            // Centres sit at 2, 6, 10… radii from the left padding, one in the middle of each
            // cell, drawn at 0.8 of mRadius with a stroke half a radius wide.
            canvas.drawCircle(paddingLeft + mRadius * (4 * i + 2), paddingTop + mRadius, mRadius * 0.8f, mPaint)
        }
    }
}
