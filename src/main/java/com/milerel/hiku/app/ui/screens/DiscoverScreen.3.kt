/*
 * Draws map marker bitmaps for AMap onto Canvas-backed ARGB_8888 bitmaps, with every size given in
 * dp and multiplied by the density passed in. buildPinBitmap lays out an optional label pill above
 * a 64dp icon cell and hands the cell's offset to drawPinIcon, which paints the glass-style icon.
 * The pulse and halo builders each return one animation frame for a progress value from 0 to 1.
 * The blue dot is wrapped as a BitmapDescriptor using the context's display density.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory

/**
 * Output is s×s with no label, otherwise max(s, tw) wide and lh + gap + s tall; e.g. dp=2 and a
 * 60px label gives s=128, tw=100, so 128×174.
 */
internal fun buildPinBitmap(
    label: String?, dp: Float, online: Boolean, isDark: Boolean, emphasized: Boolean = false, productBitmap: Bitmap? = null,
): Bitmap {
    // The icon occupies 8..56dp of this 64dp cell, which leaves margin for the drop shadow drawn
    // by drawPinIcon.
    val s = (64 * dp).toInt()
    // c colours only the fallback glyph drawn when no product photo is given; lc is a slightly
    // translucent version of the same colour for the label pill.
    val c = if (online) Color.argb(255, 99, 102, 241) else Color.argb(255, 154, 154, 160)
    val lc = if (online) Color.argb(230, 99, 102, 241) else Color.argb(230, 154, 154, 160)
    val fill = if (isDark) Color.argb(176, 25, 25, 28) else Color.argb(158, 255, 255, 255)
    val rim = if (isDark) Color.argb(104, 255, 255, 255) else Color.argb(188, 255, 255, 255)

    // No label: the bitmap holds only the icon.
    if (label == null) {
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        // Offset (0,0) because the icon cell is the whole bitmap.
        drawPinIcon(dp, emphasized, productBitmap, fill, isDark, rim, online, c, cv, 0f, 0f)
        return bmp
    }

    // Layout: label pill on top, icon centred below it.
    val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 11f * dp
        typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    val pad = 10 * dp
    // The width includes pad on both sides; a label wider than 64dp widens the bitmap, and the
    // icon is then centred under it.
    val tw = lp.measureText(label) + 2 * pad
    val lh = 20 * dp
    // Gap between label and icon.
    val gap = 3 * dp

    // toInt truncates, so fractional pixels of the label width are dropped.
    val w = maxOf(s.toFloat(), tw).toInt()
    val h = (lh + gap + s.toFloat()).toInt()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c2 = Canvas(bmp)

    // ── Icon position: horizontally centred, below the label.
    val pinLeft = (w - s) / 2f
    val pinTop = lh + gap

    // ── Label pill above the icon.
    val labelLeft = (w - tw) / 2f
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = lc; style = Paint.Style.FILL }
    // Corner radius equals pad (10dp), about half the 20dp pill height, which gives a nearly round
    // pill end.
    c2.drawRoundRect(labelLeft, 0f, labelLeft + tw, lh, pad, pad, labelPaint)
    // ascent is negative, so subtracting half of (descent + ascent) from the pill's midline places
    // the baseline so the glyphs sit vertically centred.
    c2.drawText(label, w / 2f, lh / 2f - (lp.descent() + lp.ascent()) / 2f, lp)

    drawPinIcon(dp, emphasized, productBitmap, fill, isDark, rim, online, c, c2, pinLeft, pinTop)

    return bmp
}

/**
 * Layers are painted in order: shadowed glass oval, diagonal sheen, rim stroke, arc highlight,
 * optional selection ring, then a photo or glyph on top. Later layers cover earlier ones. All
 * coordinates are offsets from pinLeft/pinTop within the 64dp cell.
 */
private fun drawPinIcon(
    dp: Float,
    emphasized: Boolean,
    productBitmap: Bitmap?,
    fill: Int,
    isDark: Boolean,
    rim: Int,
    online: Boolean,
    c: Int,
    cv: Canvas,
    pinLeft: Float,
    pinTop: Float,
) {
    val pinRect = RectF(
        pinLeft + 8 * dp,
        pinTop + 8 * dp,
        pinLeft + 56 * dp,
        pinTop + 56 * dp,
    )

    val glassPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fill
        style = Paint.Style.FILL
        // Blur 7dp, shifted 3dp down; the shadow is darker on dark theme (alpha 108 vs 52).
        setShadowLayer(7f * dp, 0f, 3f * dp, Color.argb(if (isDark) 108 else 52, 0, 0, 0))
    }
    cv.drawOval(pinRect, glassPaint)

    val sheen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The gradient runs from near the top-left to near the bottom-right of the oval, with
        // colour stops at 0, 0.56 and 1.
        shader = LinearGradient(
            pinRect.left + 4 * dp,
            pinRect.top + 2 * dp,
            pinRect.right - 3 * dp,
            pinRect.bottom - 2 * dp,
            intArrayOf(
                if (isDark) Color.argb(62, 255, 255, 255) else Color.argb(210, 255, 255, 255),
                if (isDark) Color.argb(16, 255, 255, 255) else Color.argb(72, 255, 255, 255),
                if (isDark) Color.argb(38, 0, 0, 0) else Color.argb(18, 70, 125, 255),
            ),
            floatArrayOf(0f, 0.56f, 1f),
            Shader.TileMode.CLAMP,
        )
        style = Paint.Style.FILL
    }
    cv.drawOval(pinRect, sheen)

    val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = rim
        style = Paint.Style.STROKE
        strokeWidth = 1f * dp
    }
    cv.drawOval(pinRect, rimPaint)

    val highlightRect = RectF(
        pinRect.left + 3 * dp,
        pinRect.top + 3 * dp,
        pinRect.right - 3 * dp,
        pinRect.bottom - 3 * dp,
    )
    val highlight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(if (isDark) 38 else 86, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 1.2f * dp
        strokeCap = Paint.Cap.ROUND
    }
    // Starts at 190° and sweeps 118° to 308° (angles clockwise from 3 o'clock), giving a highlight
    // along the upper-left edge, 3dp inside the rim.
    cv.drawArc(highlightRect, 190f, 118f, false, highlight)

    if (emphasized) {
        // Inset 1dp inside pinRect, so the 2dp ring overlaps the rim's inner edge.
        val selectedRect = RectF(
            pinLeft + 9 * dp,
            pinTop + 9 * dp,
            pinLeft + 55 * dp,
            pinTop + 55 * dp,
        )
        val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(99, 102, 241)
            style = Paint.Style.STROKE
            strokeWidth = 2f * dp
        }
        cv.drawOval(selectedRect, selectedPaint)
    }

    // ── Real product photo, or neutral geometric fallback. ─
    if (productBitmap != null) {
        val photoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            alpha = if (online) 255 else 185
        }
        // A 42dp square; the photo is scaled into it whatever its aspect ratio. Alpha 185 dims it
        // when offline.
        val photoRect = RectF(
            pinLeft + 11 * dp,
            pinTop + 11 * dp,
            pinLeft + 53 * dp,
            pinTop + 53 * dp,
        )
        cv.drawBitmap(productBitmap, null, photoRect, photoPaint)
    } else {
        val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c; style = Paint.Style.FILL }
        // Fallback glyph: a 7dp-radius dot centred at (32,28)dp, with two short bars below it.
        cv.drawCircle(pinLeft + 32 * dp, pinTop + 28 * dp, 7f * dp, iconPaint)
        cv.drawRoundRect(pinLeft + 26 * dp, pinTop + 36 * dp, pinLeft + 38 * dp, pinTop + 39 * dp, 1.5f * dp, 1.5f * dp, iconPaint)
        cv.drawRoundRect(pinLeft + 27.5f * dp, pinTop + 40 * dp, pinLeft + 36.5f * dp, pinTop + 42 * dp, 1f * dp, 1f * dp, iconPaint)
    }
}

/**
 * The ring grows from 23dp to 34dp in radius as alpha falls from 190 to 0; at progress 0.5 that is
 * 28.5dp and alpha 95. The canvas is 80dp, at least 8px.
 */
internal fun createDeviceSelectionPulseFrame(progress: Float, displayDensity: Float): Bitmap {
    val sizePx = (80 * displayDensity).toInt().coerceAtLeast(8)
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = 40 * displayDensity
    val radius = (23 + progress * 11) * displayDensity
    // coerceIn keeps alpha valid if progress goes outside 0..1.
    val alpha = ((1f - progress) * 190).toInt().coerceIn(0, 255)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(alpha, 99, 102, 241)
        style = Paint.Style.STROKE
        strokeWidth = 2f * displayDensity
    }
    canvas.drawCircle(center, center, radius, paint)
    return bitmap
}

/**
 * The bitmap is sized to the circle's diameter plus 2dp on each side, so its size changes per
 * frame. E.g. progress 0.5 and density 2 give radius 19.5, dim 86, and a circle of radius 39px at
 * centre 43.
 */
fun createHaloFrame(progress: Float, displayDensity: Float): Bitmap {
    // Blue (#007AFF) halo that grows and fades as progress goes from 0 to 1.
    val radius = 11 + progress * 17
    val pad = 2f
    val dim = ((radius + pad) * 2 * displayDensity).toInt().coerceAtLeast(8)
    val bmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val center = dim / 2f
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        // Alpha runs from 160 at progress 0 down to 0 at progress 1.
        color = Color.argb(((1f - progress) * 160).toInt(), 0x00, 0x7A, 0xFF)
    }
    c.drawCircle(center, center, radius * displayDensity, fillPaint)
    return bmp
}

/**
 * Blue dot: white ring + blue body + small highlight.
 */
private fun createCircleDotBitmap(displayDensity: Float): Bitmap {
    // The white disc (9.5dp) minus the blue disc (6.5dp) leaves a 3dp white ring. The highlight
    // sits 2.2dp up and left of centre.
    val size = (24 * displayDensity).toInt().coerceAtLeast(16)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = size / 2f

    val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    canvas.drawCircle(center, center, 9.5f * displayDensity, whitePaint)

    val bluePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#007AFF")
    }
    canvas.drawCircle(center, center, 6.5f * displayDensity, bluePaint)

    val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(180, 255, 255, 255)
    }
    canvas.drawCircle(center - 2.2f * displayDensity, center - 2.2f * displayDensity, 1.8f * displayDensity, highlightPaint)

    return bitmap
}

/**
 * A new bitmap is built on every call.
 */
internal fun createCircleDotIcon(context: Context): BitmapDescriptor =
    BitmapDescriptorFactory.fromBitmap(createCircleDotBitmap(context.resources.displayMetrics.density))
