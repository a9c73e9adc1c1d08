/*
 * Animates a panel growing from a source rectangle in the parent's pixel space to fill the parent
 * as progress moves from 0 to 1. Two stacked boxes share one interpolation: the background box is
 * scaled and translated by its graphics layer, while the content box keeps full size and is
 * clipped to the matching rounded rectangle, so their edges stay aligned. Background alpha, corner
 * radius, shadow elevation and content alpha all derive from the same clamped progress.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

@Composable
fun CardZoomContainer(
    rect: Rect?,
    progress: Float,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 24.dp,
    backgroundColor: Color,
    content: @Composable () -> Unit,
) {
    // Clamping stops out-of-range progress from overshooting scales and alphas, so 1.2 behaves
    // like 1. The background reaches full alpha at p=0.15; at p=0.075 the easing receives 0.5.
    val p = progress.coerceIn(0f, 1f)
    // Background alpha: eases in over the first 15% of progress.
    val bgAlpha = FastOutSlowInEasing.transform((p / 0.15f).coerceIn(0f, 1f))

    // Corners: full radius when card-sized, 0 when filling the box.
    val cr = cornerRadius * (1f - p)
    // With the default 24.dp, p=0.5 gives 12.dp. This one shape drives both the shadow outline and
    // the clip, so they shrink together.
    val shape = RoundedCornerShape(cr)

    // Contents: fade in between 40% and 90% of progress.
    val contentAlpha = FastOutSlowInEasing.transform(
        ((p - 0.4f) / 0.5f).coerceIn(0f, 1f)
    )

    // Content stays invisible until p=0.4 and is opaque from p=0.9. At p=0.65, the easing receives
    // 0.5.
    Box(modifier = modifier.fillMaxSize()) {
        // (1) Background fill with shadow.
        // Uses graphicsLayer to scale/translate from the source position to the full modal.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    if (rect != null) {
                        val srcW = rect.right - rect.left
                        val srcH = rect.bottom - rect.top
                        // This guard avoids dividing by zero before layout or for an empty source.
                        // In that case the layer is left untransformed and covers the whole box.
                        if (srcW > 0f && srcH > 0f && size.width > 0f && size.height > 0f) {
                            // When p=0: scale matches source, translate to source position.
                            // When p=1: scale=1, translate=0 → fills the entire modal.
                            val sx = srcW / size.width
                            // For example, a 100×50 source in a 400×800 parent gives sx=0.25 and
                            // sy=0.0625.
                            val sy = srcH / size.height
                            // This is a linear blend from source scale to 1. With sx=0.25 at
                            // p=0.5, scaleX is 0.625.
                            scaleX = sx + (1f - sx) * p
                            scaleY = sy + (1f - sy) * p
                            // Translation is in pixels, so rect must use the same coordinate space
                            // as this box.
                            translationX = rect.left * (1f - p)
                            translationY = rect.top * (1f - p)
                            // A top-left origin makes the scaled layer's corner land exactly at
                            // the translated point. With the default centre origin, scaling would
                            // shift it away from rect's corner.
                            transformOrigin = TransformOrigin(0f, 0f)
                        }
                    }
                }
                .alpha(bgAlpha)
                .shadow(
                    elevation = 20.dp * (1f - p),
                    shape = shape,
                    ambientColor = Color.Black.copy(alpha = 0.5f),
                    spotColor = Color.Black.copy(alpha = 0.35f),
                )
                .clip(shape)
                .background(backgroundColor),
        )
        // (2) Contents fill the whole box at final size; alpha fades them in.
        // Clipped to the bounds interpolated from the source rect to the full box,
        // with the shrinking corner radius.
        Box(
            modifier = Modifier
                .matchParentSize()
                .alpha(contentAlpha)
                .drawWithContent {
                    val radius = cornerRadius.toPx() * (1f - p)
                    // This mirrors the background transform: width W·(sx+(1−sx)p) equals
                    // srcW+(W−srcW)p, so the clip matches the scaled background.
                    val target = if (rect != null && size.width > 0f && size.height > 0f) {
                        val srcW = rect.right - rect.left
                        val srcH = rect.bottom - rect.top
                        val left = rect.left * (1f - p)
                        val top = rect.top * (1f - p)
                        Rect(
                            left = left,
                            top = top,
                            right = left + (srcW + (size.width - srcW) * p),
                            bottom = top + (srcH + (size.height - srcH) * p),
                        )
                    } else {
                        // Without a source rect, content is clipped only to the box.
                        Rect(0f, 0f, size.width, size.height)
                    }
                    val path = Path().apply {
                        addRoundRect(
                            RoundRect(
                                rect = target,
                                cornerRadius = CornerRadius(
                                    x = radius,
                                    y = radius,
                                ),
                            )
                        )
                    }
                    // Content is laid out at full size and revealed by the clip, not scaled.
                    clipPath(path) {
                        // The qualified receiver is needed because drawContent belongs to the
                        // outer ContentDrawScope.
                        this@drawWithContent.drawContent()
                    }
                }
        ) {
            content()
        }
    }
}
