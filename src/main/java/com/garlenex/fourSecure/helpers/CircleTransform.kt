/*
 * A Picasso transformation that crops a bitmap to its centred square and draws that square as a
 * circle. Its cache key marks images that have been transformed this way.
 */
package com.garlenex.fourSecure.helpers

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

class CircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // These offsets centre the square. For example, a 400x300 source gives size 300, x 50 and
        // y 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val config = source.config ?: Bitmap.Config.ARGB_8888

        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap can return the source itself when the crop covers the whole bitmap.
        // Recycling it in that case would destroy the bitmap that is still to be drawn.
        if (squared != source) {
            source.recycle()
        }

        val result = Bitmap.createBitmap(size, size, config)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val r = size / 2f
        Canvas(result).drawCircle(r, r, r, paint)

        squared.recycle()
        return result
    }

    override fun key(): String {
        return "circle"
    }
}
