/*
 * Draws a mode's icon either as a symbol image or as vector artwork taken from ModeArtworkStore,
 * and can replay a selection animation. The main ModeArtworkIcon looks up the artwork by mode id,
 * resolves the colors and tint, and moves an Animatable progress from 0 to 1 when the selection
 * trigger changes while monochrome. ModeArtworkMotion turns that progress into whole-icon frames,
 * reveal rectangles and per-node offsets. Missing artwork or the "existing-symbol" kind goes to
 * SFSymbolIcon with a graphicsLayer transform; any other artwork is painted on a Canvas in a 24x24
 * space.
 */
package com.milerel.hiku.app.ui.components

import android.graphics.Color as AndroidColor
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlin.math.PI

/**
 * Plain membership test against a fixed list of ids: 239 gives true, 7 gives false.
 */
fun hasModeArtwork(modeID: Int): Boolean =
    modeID in setOf(
        1, 2, 3, 4, 5, 6,
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        30, 31, 32, 33, 34,
        50, 51,
        60, 61, 62, 63,
        70, 71, 72,
        80, 81, 82,
        239,
    )

/**
 * The mode cards' form: a selected card's icon is drawn in the tint alone, and a new tap revision
 * replays its selection animation.
 */
@Composable
fun ModeArtworkIcon(
    modeId: Int,
    tint: Color,
    modifier: Modifier = Modifier,
    selected: Boolean,
    tapRevision: Int = 0,
) = ModeArtworkIcon(modeId, tint, modifier, monochrome = selected, selectionAnimationTrigger = if (selected) tapRevision else 0)

/**
 * Main renderer; the overload above maps a card's selected state to monochrome and passes the tap
 * revision as the trigger only while selected.
 */
@Composable
fun ModeArtworkIcon(
    modeID: Int,
    color: Color,
    modifier: Modifier = Modifier,
    colors: List<Color> = emptyList(),
    brush: Brush? = null,
    monochrome: Boolean = false,
    symbolName: String = "sparkles",
    selectionAnimationTrigger: Int = 0,
) {
    val context = LocalContext.current
    // Looked up again only when the context or mode id changes; null when the store has no entry
    // for the id.
    val artwork = remember(context, modeID) { ModeArtworkStore.get(context)[modeID] }
    // Caller colors win only with two or more entries, so a single caller color falls back to the
    // artwork's colors.
    val activeColors = if (colors.size >= 2) colors else artwork?.colors.orEmpty()
    // Monochrome keeps the caller color exactly; otherwise the artwork tint is used, and if there
    // is none, a saturated copy of the caller color.
    val tintColor = remember(color, monochrome, artwork?.tintColor) {
        if (monochrome) color else artwork?.tintColor ?: color.saturatedTint()
    }
    // Both states are keyed on the mode id, so switching modes resets progress to 1 (final frame)
    // and resets the trigger baseline.
    val progress = remember(modeID) { Animatable(1f) }
    val previousTrigger = remember(modeID) { mutableIntStateOf(selectionAnimationTrigger) }
    LaunchedEffect(selectionAnimationTrigger, monochrome) {
        // On first composition the stored value equals the trigger, so nothing animates when the
        // icon first appears.
        val committed = previousTrigger.intValue != selectionAnimationTrigger
        previousTrigger.intValue = selectionAnimationTrigger
        // Not monochrome or a trigger of 0 or less (the overload's unselected value) shows the
        // final frame at once.
        if (!monochrome || selectionAnimationTrigger <= 0) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        if (!committed) return@LaunchedEffect
        // Restarts from 0 and runs linearly; the duration is in seconds, so 0.6 becomes 600 ms.
        progress.snapTo(0f)
        progress.animateTo(
            1f,
            tween(
                durationMillis = (ModeArtworkMotion.duration(modeID) * 1_000).toInt(),
                easing = LinearEasing,
            ),
        )
    }
    // Hides the whole icon subtree from accessibility services.
    val accessibilityModifier = modifier.clearAndSetSemantics { }
    if (artwork == null || artwork.kind == "existing-symbol") {
        // Frame offsets are in 24-unit artwork space and are converted to pixels: x = 3 on a 48 px
        // icon moves it 6 px. Rotation is converted from radians to degrees.
        val assetModifier = accessibilityModifier.graphicsLayer {
            val frame = ModeArtworkMotion.frame(modeID, progress.value.toDouble())
            alpha = frame.opacity.toFloat()
            scaleX = frame.scale.toFloat()
            scaleY = frame.scale.toFloat()
            rotationZ = (frame.rotation * 180 / PI).toFloat()
            translationX = (frame.x / 24 * size.width).toFloat()
            translationY = (frame.y / 24 * size.height).toFloat()
            clip = true
        }
        // The gradient case always draws the "sparkles" symbol, whatever symbolName holds.
        if (!monochrome && artwork != null && artwork.colorType != "single") {
            SFSymbolIcon("sparkles", assetModifier, Brush.linearGradient(activeColors))
        } else if (artwork == null && brush != null) {
            SFSymbolIcon(symbolName, assetModifier, brush)
        } else {
            SFSymbolIcon(symbolName, modifier = assetModifier, tint = if (artwork == null) color else tintColor)
        }
        return
    }
    // Runs from the bottom-left (0,24) to the top-right (24,0) in artwork units, because it is
    // used inside the 24-unit scale. With fewer than two colors it is a flat gradient of the
    // caller color.
    val brushForRole = remember(activeColors) {
        Brush.linearGradient(
            colors = if (activeColors.size >= 2) activeColors else listOf(color, color),
            start = Offset(0f, 24f),
            end = Offset(24f, 0f),
        )
    }
    Canvas(accessibilityModifier) {
        val current = progress.value.toDouble()
        val frame = ModeArtworkMotion.frame(modeID, current)
        // The reveal rectangle is also in artwork units and limits which part of the artwork is
        // visible at this progress.
        val reveal = ModeArtworkMotion.reveal(modeID, current)
        clipRect(0f, 0f, size.width, size.height) {
        // Artwork paths are laid out in a 24x24 coordinate space.
        withTransform({
            // A 48 px wide canvas gives a factor of 2.
            scale(size.width / 24f, size.height / 24f, pivot = Offset.Zero)
        }) {
            clipRect(
                reveal.x.toFloat(),
                reveal.y.toFloat(),
                (reveal.x + reveal.width).toFloat(),
                (reveal.y + reveal.height).toFloat(),
            ) {
                // The icon is translated first, then rotated and scaled about the artwork centre
                // (12,12).
                withTransform({
                    translate(frame.x.toFloat(), frame.y.toFloat())
                    rotate((180 * frame.rotation / PI).toFloat(), pivot = Offset(12f, 12f))
                    scale(frame.scale.toFloat(), frame.scale.toFloat(), pivot = Offset(12f, 12f))
                }) {
                    for (index in artwork.nodes.indices) {
                        val node = artwork.nodes[index]
                        // Each node's own offset and scale are applied on top of the whole-icon
                        // transform.
                        val nodeFrame = ModeArtworkMotion.node(modeID, current, index)
                        val stroke = Stroke(
                            width = node.width.toFloat(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        )
                        val nodeBrush: Brush =
                            when {
                                monochrome -> SolidColor(color)
                                // The color index wraps around: index 5 with 3 colors picks color
                                // 2.
                                node.role == "palette" -> SolidColor(activeColors[node.colorIndex % activeColors.size])
                                node.role == "neutral" -> SolidColor(Color.Gray)
                                node.role == "gradient" -> brushForRole
                                else -> SolidColor(tintColor)
                            }
                        withTransform({
                            translate(nodeFrame.x.toFloat(), nodeFrame.y.toFloat())
                            scale(nodeFrame.scale.toFloat(), nodeFrame.scale.toFloat(), pivot = Offset(12f, 12f))
                        }) {
                            // Opacities multiply: node 0.5, frame 0.8 and node frame 1 give 0.4.
                            val alpha = (node.opacity * frame.opacity * nodeFrame.opacity).toFloat()
                            // A node can be both filled and stroked; the fill is drawn first, so
                            // the stroke sits on top.
                            if (node.filled) {
                                drawPath(node.path, nodeBrush, alpha = alpha)
                            }
                            if (node.stroked) {
                                drawPath(node.path, nodeBrush, alpha = alpha, style = stroke)
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

// Near-gray colors stay as they are; others get at least 0.78 saturation at full brightness.
private fun Color.saturatedTint(): Color {
    val hsv = FloatArray(3)
    AndroidColor.colorToHSV(toArgb(), hsv)
    if (hsv[1] < 0.08f) return this
    // Saturation 0.5 rises to 0.78, while 0.9 stays as it is.
    hsv[1] = maxOf(hsv[1], 0.78f)
    hsv[2] = 1f
    // HSVToColor returns an opaque color, so the original alpha is restored.
    return Color(AndroidColor.HSVToColor(hsv)).copy(alpha = alpha)
}
