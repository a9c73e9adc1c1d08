/*
 * Renders text as a QR code whose dark modules are round dots in one colour on a white square.
 * dotQrBitmap sizes the square to 200 dp for the screen density and hands off to generateDotQR,
 * which scales the smallest ZXing matrix to fill it.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

internal suspend fun dotQrBitmap(context: Context, content: String, primaryArgb: Int): Bitmap? {
    val sizePx = (200 * context.resources.displayMetrics.density).toInt()
    return generateDotQR(content, primaryArgb, sizePx)
}

/** A QR code drawn as round dots in the given colour on white; null when the content cannot be encoded. */
internal fun generateDotQR(content: String, primaryArgb: Int, sizePx: Int): Bitmap? {
    val matrix = try {
        // Sizes of 0 give the bare matrix plus a one-module margin, which the drawing loop then
        // scales itself.
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    } catch (_: WriterException) { return null }
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val cell = sizePx.toFloat() / matrix.width
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = primaryArgb }
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        // A radius of 0.45 cell leaves a small gap between neighbouring dots.
        if (matrix[x, y]) canvas.drawCircle((x + 0.5f) * cell, (y + 0.5f) * cell, cell * 0.45f, paint)
    }
    return bitmap
}
