package com.milerel.hiku.app.ui.screens

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Colours of the main host's glass dialogs (app update prompt).
internal val HikuScrim = Color.Black
internal val HikuAccent = Color(0xFF1AADDC)
internal fun HikuBorder(dark: Boolean): Color = Color.White.copy(alpha = if (dark) 0.18f else 0.32f)

/** Translucent dark glass behind the dialog card. */
internal fun Modifier.hikuGlass(): Modifier = background(
    Brush.verticalGradient(listOf(Color(0xE6262A36), Color(0xE614161D)))
)

/** MIUI draws translucent dialog windows badly; it gets an opaque card instead. */
@SuppressLint("PrivateApi")
internal fun isMiuiDevice(): Boolean = runCatching {
    val props = Class.forName("android.os.SystemProperties")
    val get = props.getMethod("get", String::class.java)
    !(get.invoke(null, "ro.miui.ui.version.name") as String?).isNullOrEmpty()
}.getOrDefault(false)
