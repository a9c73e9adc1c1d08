/*
 * Shows an HSV color picker whose three float states, hue, saturation and brightness, drive a
 * preview circle, a vertical hue strip, a saturation/brightness square and a hex text field.
 * Dragging on the strip or square, or typing six valid hex digits, rewrites those states and calls
 * commit, which rebuilds an RGB int from them and passes it to onColorChange. A LaunchedEffect
 * reloads the states and the text whenever initialHex changes. Hue is kept in 0..1 and scaled to
 * degrees only at the android.graphics.Color calls.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

/**
 * Only the low 24 bits of initialHex are used, and onColorChange always receives a value with the
 * alpha byte cleared; it fires on every pointer move, not once per gesture.
 */
@Composable
internal fun BrakeColorPickerHSV(
    initialHex: Int,
    onColorChange: (Int) -> Unit
) {
    // H: 0..1 (对应 0..360)
    var hue by remember { mutableFloatStateOf(0f) }
    // With hue 0 these defaults mean pure red until the LaunchedEffect below overwrites them from
    // initialHex.
    var sat by remember { mutableFloatStateOf(1f) }
    var bri by remember { mutableFloatStateOf(1f) }

    // 内置 HEX 编辑
    var hexInput by remember { mutableStateOf(String.format("%06X", initialHex and 0x00FFFFFF)) }

    // 当外部改变时同步
    LaunchedEffect(initialHex) {
        // Runs on first composition and again each time initialHex changes, so caller changes win
        // over whatever the user had dragged or typed.
        val hsv = FloatArray(3)
        // The alpha byte is forced to 0xFF so a full opaque ARGB int is converted; for example
        // 0x00FF00 gives hsv of 120, 1, 1.
        android.graphics.Color.colorToHSV(0xFF000000.toInt() or initialHex, hsv)
        // Dividing by 360 keeps hue in the 0..1 range that the strip gestures and thumb offset
        // use, so 120 degrees becomes about 0.333.
        hue = hsv[0] / 360f
        sat = hsv[1]
        bri = hsv[2]
        hexInput = String.format("%06X", initialHex and 0x00FFFFFF)
    }

    // HSVToColor returns an opaque ARGB int, and the mask strips its alpha; hue 0.5, sat 1, bri 1
    // gives 180 degrees, 0xFF00FFFF, then 0x00FFFF.
    fun currentHex(): Int {
        val hsv = floatArrayOf(hue * 360f, sat, bri)
        return android.graphics.Color.HSVToColor(hsv) and 0x00FFFFFF
    }

    // Only notifies the caller; hexInput is not updated here, so dragging leaves the text field
    // showing its previous value.
    fun commit() {
        onColorChange(currentHex())
    }

    // Captured here because the thumb math inside the square converts measured pixel sizes to dp.
    val density = LocalDensity.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(top = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("选择颜色", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)

        // 顶部色块预览
        val previewHex = currentHex()
        // The preview splits previewHex into its red, green and blue bytes and divides each by 255
        // for the float Color constructor; it recomposes whenever any of the three states changes.
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .background(Color((previewHex shr 16 and 0xFF) / 255f, (previewHex shr 8 and 0xFF) / 255f, (previewHex and 0xFF) / 255f))
                .graphicsLayer(shadowElevation = 8f, shape = CircleShape, clip = false)
        )

        // 整体：两列（左Hue竖条，右Sat/Val方块）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Hue 竖条
            val thumbY = (hue * 200.dp - 4.dp).coerceAtLeast(0.dp)
            // The seven-stop gradient puts each primary or secondary hue 60 degrees apart, so a
            // touch fraction down the strip equals the hue fraction; the thumb offset hue times
            // 200dp minus 4dp centers the 8dp bar, e.g. hue 0.5 gives 96dp.
            Box(
                modifier = Modifier
                    .width(28.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)
                        )
                    )
                    .pointerInput(Unit) {
                        // The block restarts for each new gesture, handling one press and its drag
                        // before waiting for the next press.
                        awaitEachGesture {
                            // The strip height is taken as the fixed 200dp row height rather than
                            // a measured size.
                            val hueHeightPx = 200.dp.toPx()
                            // 处理点击
                            val down = awaitFirstDown()
                            // Clamping pins touches above or below the strip to hue 0 or 1; y
                            // 150px on a 600px strip gives hue 0.25, i.e. 90 degrees.
                            val y = down.position.y.coerceIn(0f, hueHeightPx)
                            hue = (y / hueHeightPx)
                            commit()
                            // Consuming the down and later changes keeps enclosing gesture
                            // handlers from acting on the same pointer.
                            down.consume()
                            // 处理拖动
                            do {
                                // Each change in the event updates hue, so with several fingers
                                // the last one processed wins; the loop ends once no pointer is
                                // pressed.
                                val event = awaitPointerEvent()
                                event.changes.forEach { ch ->
                                    val yy = ch.position.y.coerceIn(0f, hueHeightPx)
                                    hue = (yy / hueHeightPx)
                                    commit()
                                    ch.consume()
                                }
                            } while (event.changes.any { it.pressed })
                        }
                    }
            ) {
                // 游标
                Box(
                    modifier = Modifier
                        .width(28.dp)
                        .height(8.dp)
                        .offset(y = thumbY)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.White)
                        .graphicsLayer(shadowElevation = 4f)
                )
            }

            // Sat/Val 方块
            var boxSize by remember { mutableStateOf(IntSize.Zero) }
            // Keying pointerInput on boxSize restarts the handler after a resize; the base fill is
            // the current hue at full saturation and brightness, tinted by the two overlays.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(android.graphics.Color.HSVToColor(floatArrayOf(hue * 360f, 1f, 1f))))
                    .onSizeChanged { boxSize = it }
                    .pointerInput(boxSize) {
                        awaitEachGesture {
                            // Uses the pointer scope's own size, and returns early on a zero width
                            // or height so the divisions below never divide by zero.
                            fun update(x: Float, y: Float) {
                                val w = size.width.toFloat()
                                val h = size.height.toFloat()
                                if (w <= 0f || h <= 0f) return
                                // Left to right maps saturation 0 to 1 and top to bottom maps
                                // brightness 1 to 0; on a 400 by 400 box, x 100 and y 100 give sat
                                // 0.25 and bri 0.75.
                                sat = (x.coerceIn(0f, w) / w)
                                bri = 1f - (y.coerceIn(0f, h) / h)
                                commit()
                            }
                            val down = awaitFirstDown()
                            update(down.position.x, down.position.y)
                            down.consume()
                            do {
                                val event = awaitPointerEvent()
                                event.changes.forEach { ch ->
                                    update(ch.position.x, ch.position.y)
                                    ch.consume()
                                }
                            } while (event.changes.any { it.pressed })
                        }
                    }
            ) {
                // 用两层渐变叠加：白->透明（水平），透明->黑（垂直）
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            brush = Brush.horizontalGradient(listOf(Color.White, Color.Transparent))
                        )
                )
                // Drawn over the white layer, so the bottom edge is black at every saturation,
                // matching bri 0 there.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black))
                        )
                )
                // 游标
                val boxW = boxSize.width.toFloat()
                val boxH = boxSize.height.toFloat()
                // The fraction of the measured width is turned into dp, shifted left by 11dp to
                // center the 22dp ring, then kept inside the box; at density 2 a 400px box with
                // sat 0.5 gives 89dp, within 0 to 178dp.
                val thumbX = with(density) { ((sat * boxW).toInt().toDp() - 11.dp).coerceIn(0.dp, (boxW.toDp() - 22.dp).coerceAtLeast(0.dp)) }
                // Same mapping vertically with brightness inverted, so bri 1 puts the ring at the
                // top.
                val thumbSatY = with(density) { (((1f - bri) * boxH).toInt().toDp() - 11.dp).coerceIn(0.dp, (boxH.toDp() - 22.dp).coerceAtLeast(0.dp)) }
                Box(
                    modifier = Modifier
                        .offset(thumbX, thumbSatY)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Color.Transparent)
                        .border(2.5.dp, Color.White, CircleShape)
                        .graphicsLayer(shadowElevation = 4f)
                )
            }
        }

        // HEX 输入
        OutlinedTextField(
            value = hexInput,
            onValueChange = { v ->
                hexInput = v.uppercase()
                    .filter { it.isLetterOrDigit() }
                    .take(6)
                // 实时应用颜色
                if (hexInput.length == 6) {
                    // Returns null for letters beyond F such as G, which the filter above lets
                    // through, and then the color is left unchanged.
                    val value = hexInput.toIntOrNull(16)
                    if (value != null) {
                        val hsv = FloatArray(3)
                        // Converted the same way as initialHex; typing FF8000 gives hue 30
                        // degrees, stored as about 0.083, with sat and bri 1.
                        android.graphics.Color.colorToHSV(0xFF000000.toInt() or value, hsv)
                        hue = hsv[0] / 360f
                        sat = hsv[1]
                        bri = hsv[2]
                        // The reported color is rebuilt from the HSV states through currentHex
                        // rather than passed on as the parsed integer.
                        commit()
                    }
                }
            },
            modifier = Modifier.width(160.dp),
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center
            ),
            label = { Text("HEX") }
        )

        Spacer(modifier = Modifier.height(8.dp))
    }
}
