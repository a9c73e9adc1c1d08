/*
 * Wraps composable content in a Box whose graphics layer fades it in and can slide and
 * spring-scale it on first composition, and adds HapticFeedback helpers. One remembered flag
 * drives all three animations at once: it starts false only when animateEnter is true, and a
 * one-shot effect sets it to true.
 */
package com.milerel.hiku.app.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback

// ══════════════════════════════════════════════════════════════
// 入场动画效果（ScrollEnterEffect）
// 在组件首次渲染时提供淡入 / 弹性缩放 / 滑入效果，增强首次体验。
// animateEnter=false 时直接显示、不淡入。
// ══════════════════════════════════════════════════════════════


/**
 * ScrollEnterEffect — 入场淡入效果包装器
 *
 * withScale=false：仅淡入（透明度 0→1）
 * withScale=true + offsetX：滑入 + 弹性缩放
 *
 * 效果：alpha 280ms + scale/translationX 弹性动画
 */
@Composable
fun ScrollEnterEffect(
    withScale: Boolean = false,
    offsetX: Float = 0f,
    animateEnter: Boolean = true,
    content: @Composable () -> Unit,
) {
    // If animateEnter is false, content appears immediately
    // with no fade and no slide — regardless of withScale.
    val appeared = remember { mutableStateOf(!animateEnter) }
    // Keyed on Unit, this runs once each time the composable enters composition; if animateEnter
    // was false, the flag is already true, so every animation starts at its target and nothing
    // moves.
    LaunchedEffect(Unit) { appeared.value = true }

    // Alpha uses a fixed 280 ms tween while scale and offset use springs, so the fade and the
    // motion settle at different times.
    val enterAlpha = animateFloatAsState(
        targetValue = if (appeared.value) 1f else 0f,
        animationSpec = tween(280),
        label = "enterAlpha",
    )
    val enterScale = animateFloatAsState(
        targetValue = if (appeared.value) 1f else 0.85f,
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 300f),
        label = "enterScale",
    )
    // Example: offsetX = 40 starts the content 40 units to the right and springs it back to 0; the
    // default 0 gives no slide.
    val enterTx = animateFloatAsState(
        targetValue = if (appeared.value) 0f else offsetX,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 350f),
        label = "enterTx",
    )

    val density = LocalDensity.current
    // Offset is given in dp-like units; convert to pixels
    val translationPx = enterTx.value * density.density
    Box(
        modifier = Modifier
            .graphicsLayer {
                this.alpha = enterAlpha.value
                // Without withScale, enterScale still animates but is never applied, so scale
                // stays at the layer default.
                if (withScale) { scaleX = enterScale.value; scaleY = enterScale.value }
                translationX = translationPx
            },
    ) {
        content()
    }
}

// ── Haptic helpers ──────────────────────────────────────────────────────────
// All categories map to LongPress or TextHandleMove.
fun HapticFeedback.light()   = performHapticFeedback(HapticFeedbackType.TextHandleMove)
fun HapticFeedback.medium()  = performHapticFeedback(HapticFeedbackType.LongPress)
fun HapticFeedback.heavy()   = performHapticFeedback(HapticFeedbackType.LongPress)
fun HapticFeedback.success() = performHapticFeedback(HapticFeedbackType.LongPress)
/**
 * This reads a composition local, so it must be called from composable code.
 */
@Composable fun rememberHaptic(): HapticFeedback = LocalHapticFeedback.current
