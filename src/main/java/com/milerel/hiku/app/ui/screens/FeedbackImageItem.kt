/*
 * Pairs a feedback image's raw bytes with its decoded bitmap.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

internal data class FeedbackImageItem(val id: Int, val data: ByteArray, val bitmap: ImageBitmap)
