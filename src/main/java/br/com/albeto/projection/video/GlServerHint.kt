package br.com.albeto.projection.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

import br.com.albeto.aacontrol.AaServerHint
import br.com.albeto.projection.profile.RailCard

/**
 * The "Android Auto não respondeu" banner as a GLES overlay, like [GlRailCard]: the panel with
 * [AaServerHint.TITLE] and the steps of [AaServerHint.LINES] is painted into a bitmap the size of
 * the resolved [AaServerHint.Layout], uploaded once per layout and blended at the layout's place
 * in the usable area. Every call must run on the GLES thread.
 */
class GlServerHint {
    private val gl = GlBitmapQuad()
    private var painted: AaServerHint.Layout? = null
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        textAlign = Paint.Align.LEFT
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /** Draws the banner of [layout] inside the usable area whose top-left is ([x], [y]). */
    fun draw(layout: AaServerHint.Layout, x: Int, y: Int, canvasHeight: Int) {
        if (layout.width <= 0 || layout.height <= 0) return
        if (layout != painted) {
            // The texture keeps the pixels, so the bitmap is only needed for the upload.
            val bmp = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)
            paint(bmp, layout)
            gl.upload(bmp)
            bmp.recycle()
            painted = layout
        }
        gl.draw(0, 0, layout.width, layout.height, x + layout.left, y + layout.top, canvasHeight)
    }

    private fun paint(bmp: Bitmap, l: AaServerHint.Layout) {
        bmp.eraseColor(0)
        val c = Canvas(bmp)
        val w = l.width.toFloat()
        val corner = l.paddingPx * 0.75f
        fill.color = RailCard.PANEL_ARGB
        c.drawRoundRect(RectF(0f, 0f, w, l.height.toFloat()), corner, corner, fill)
        // The layout keeps only the text sizes and padding; the two gaps share what is left of
        // the height in their base proportion (title gap : line gap).
        val lines = AaServerHint.LINES
        val spare = l.height - 2 * l.paddingPx - l.titlePx - lines.size * l.linePx
        val gapUnits = AaServerHint.TITLE_GAP + (lines.size - 1) * AaServerHint.LINE_GAP
        val titleGap = spare * AaServerHint.TITLE_GAP / gapUnits.toFloat()
        val lineGap = spare * AaServerHint.LINE_GAP / gapUnits.toFloat()
        val maxW = w - 2 * l.paddingPx
        // Baselines sit at 0.8 of each text size below the row top.
        var top = l.paddingPx.toFloat()
        line(c, AaServerHint.TITLE, top + l.titlePx * 0.8f, l.titlePx.toFloat(), maxW, l.paddingPx, RailCard.AMBER_ARGB)
        top += l.titlePx + titleGap
        for (s in lines) {
            line(c, s, top + l.linePx * 0.8f, l.linePx.toFloat(), maxW, l.paddingPx, -0x1)
            top += l.linePx + lineGap
        }
    }

    /** One text row, shrunk to [maxW] when it is wider. */
    private fun line(c: Canvas, s: String, baseline: Float, size: Float, maxW: Float, left: Int, color: Int) {
        text.textSize = size
        text.color = color
        val measured = text.measureText(s)
        if (measured > maxW && measured > 0f) text.textSize = size * maxW / measured
        c.drawText(s, left.toFloat(), baseline, text)
    }

    /** Frees the GL objects; the next draw paints again. */
    fun release() {
        gl.release()
        painted = null
    }
}
