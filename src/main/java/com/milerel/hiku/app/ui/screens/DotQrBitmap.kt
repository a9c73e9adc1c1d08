package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.graphics.Bitmap

private suspend fun dotQrBitmap(context: Context, content: String, primaryArgb: Int): Bitmap? {
    // 200 dp converted to pixels, e.g. density 2.75 gives 550 px.
    val sizePx = (200 * context.resources.displayMetrics.density).toInt()
    return generateDotQR(content, primaryArgb, sizePx)
}
