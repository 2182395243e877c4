/*
 * Draws a rounded stroke border over a CardView after its normal drawing, using the card's own
 * corner radius; no border is drawn until both borderColor and borderWidth are set.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

import androidx.cardview.widget.CardView

/**
 * Minimal CardView implementation that draws borders around itself.
 */
internal class PlainCardView(context: Context) : CardView(context) {

    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var borderColor: Int? = null
    var borderWidth: Float? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Local copies let the nullable var properties be smart-cast to non-null in the check
        // below.
        @Suppress("NAME_SHADOWING")
        val borderColor = borderColor
        @Suppress("NAME_SHADOWING")
        val borderWidth = borderWidth
        if (borderColor != null && borderWidth != null) {
            paint.color = borderColor
            paint.strokeWidth = borderWidth
            paint.style = Paint.Style.STROKE
            canvas.drawRoundRect(0.0f, 0.0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        }
    }
}
