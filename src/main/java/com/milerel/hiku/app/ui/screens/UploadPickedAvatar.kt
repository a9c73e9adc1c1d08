/*
 * Reads a picked image, re-encodes it as JPEG and passes the bytes to the avatar upload.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.milerel.hiku.app.AppState

import java.io.ByteArrayOutputStream

internal suspend fun uploadPickedAvatar(context: Context, uri: Uri, appState: AppState) {
    // Returns without uploading if the resolver yields no stream.
    val stream = context.contentResolver.openInputStream(uri) ?: return
    val bytes = stream.use { it.readBytes() }
    val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    val output = ByteArrayOutputStream()
    // Quality 70 makes the JPEG smaller than a lossless encoding would be.
    original?.compress(Bitmap.CompressFormat.JPEG, 70, output)
    appState.uploadAvatar(output.toByteArray())
}
