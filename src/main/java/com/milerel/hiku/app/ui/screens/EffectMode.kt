/*
 * Pairs an effect mode's Chinese and English labels with an icon.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

private data class EffectMode(
    val nameZh: String, val nameEn: String,
    val descZh: String, val descEn: String,
    val icon: ImageVector
)
