/*
 * Draws the settings card for one brake light effect and pushes the user's edits into that
 * effect's ModeParams. ParameterCard writes each slider and swatch change directly into params,
 * bumps a local edit counter so it redraws, and then calls onChanged. LightBarView animates a
 * small preview bar from a tick it samples every 50 ms; lightBarAnimFor picks the preview style
 * from the effect index. AppSliderRow is the shared icon, slider and label row. The index must be
 * a valid position in brakeEffects, because the header reads it without a bounds check.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.currentLanguage
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.device.brakeEffects
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.cardCornerRadius
import com.milerel.hiku.app.ui.theme.light
import com.milerel.hiku.app.ui.theme.rememberHaptic
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
internal fun ParameterCard(
    modifier: Modifier = Modifier,
    index: Int,
    params: ModeParams,
    colors: List<Color>,
    onChanged: () -> Unit,
    onOpenColorPicker: (Int) -> Unit,
) {
    val haptic = rememberHaptic()
    // params holds plain fields: each edit is counted here, and the card reads the count, so it
    // redraws with the new values.
    val edits = remember { mutableIntStateOf(0) }.also { it.intValue }
    // An index outside colorHexes falls back to 0xFF0000 rather than throwing.
    val selectedHex = params.colorHexes.getOrElse(params.selectedColorIndex) { 0xFF0000 }
    // Unpacks a 24-bit 0xRRGGBB int into float channels with full alpha; for example, 0x3366CC
    // gives r = 0x33/255 = 0.2, g = 0.4 and b = 0.8.
    val dotColor = Color(((selectedHex shr 16) and 0xFF) / 255f, ((selectedHex shr 8) and 0xFF) / 255f, (selectedHex and 0xFF) / 255f)
    val anim = lightBarAnimFor(index)

    Column(
        modifier = modifier.fillMaxWidth().wrapContentHeight().clip(RoundedCornerShape(cardCornerRadius.dp))
            .background(Brush.linearGradient(colors, Offset.Zero, Offset(10000f, 10000f)))
            .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(cardCornerRadius.dp)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Column(modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 26.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The translation key is built from the effect id, so every brakeEffects id needs a
            // matching mode_name_ entry.
            Text(t("mode_name_${brakeEffects[index].id}"), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // For a language code starting with "zh" the subtitle uses nameEn; every other
            // language shows name.
            Text(if (currentLanguage.startsWith("zh")) brakeEffects[index].nameEn else brakeEffects[index].name, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        }
        // Light bar preview
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp).padding(top = 32.dp, bottom = 32.dp), contentAlignment = Alignment.TopStart) {
            LightBarView(color = dotColor, brightness = params.brightness, speed = params.speed, anim = anim)
        }
        // Sliders
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // This writes into params directly, then calls onChanged. The lambda is rebuilt when
            // the effect (index), params or onChanged changes: params of two untouched effects are equal.
            AppSliderRow("sun.max", params.brightness, 0.0..100.0, "${params.brightness.roundToInt()}%", onValueChange = remember(index, params, onChanged) { { v: Double -> params.brightness = v; edits.intValue++; onChanged() } })
            // The speed is kept at 1 or above, so the preview's spark count and the "x" label
            // never drop below the slider's lower end.
            AppSliderRow("figure.run", params.speed, 1.0..20.0, "x${params.speed.roundToInt()}", onValueChange = remember(index, params, onChanged) { { v: Double -> params.speed = v.coerceAtLeast(1.0); edits.intValue++; onChanged() } })
            val ratios = listOf(0.25, 0.5, 1.0, 2.0)
            // indexOfFirst returns -1 when the stored ratio is not one of the four stops, and the
            // coercion then shows the thumb at the first stop.
            val ratioIdx = ratios.indexOfFirst { it == params.ratio }.coerceAtLeast(0)
            // The slider runs over stop indexes 0 to 3, and truncation picks the stop: a drag to
            // 1.7 gives index 1 and a ratio of 0.5. The label drops a zero fraction, so 1.0 shows
            // as "1" while 0.25 stays "0.25".
            AppSliderRow("waveform.low", ratioIdx.toDouble(), 0.0..3.0, params.ratio.let { if (it == it.toInt().toDouble()) it.toInt().toString() else it.toString() }, decimals = 2, onValueChange = remember(index, params, onChanged) { { v: Double -> val idx = v.toInt().coerceIn(0, ratios.size - 1); params.ratio = ratios[idx]; edits.intValue++; onChanged() } })
        }

         Spacer(modifier = Modifier.height(16.dp))
         Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
             // Direction preview tiles
             val brakeOrder = listOf(0, 1, 4, 5, 2)
             // Tiles are drawn in the listed order, and each takes an equal share of the row
             // through weight(1f).
             for (i in brakeOrder) {
                 Box(modifier = Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha=0.06f)), contentAlignment = Alignment.Center) {
                     DirectionIcon(i, false, 16.dp, Color.White.copy(alpha=0.35f))
                 }
             }
         }
         Spacer(modifier = Modifier.height(16.dp))
        // Color swatches
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 18f.dp).padding(bottom = 40f.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Exactly five swatches are drawn whatever the size of colorHexes, and a missing entry
            // shows the same 0xFF0000 fallback.
            repeat(5) { cIdx ->
                val isSel = params.selectedColorIndex == cIdx
                val hex = params.colorHexes.getOrElse(cIdx) { 0xFF0000 }
                // A tap gives a light haptic, selects this swatch, bumps the edit count so the
                // ring and preview move, and notifies the caller. The click lambda is remembered
                // per swatch index as well as per effect.
                Box(modifier = Modifier.size(34.dp).clip(CircleShape).background(Color(((hex shr 16) and 0xFF) / 255f, ((hex shr 8) and 0xFF) / 255f, (hex and 0xFF) / 255f)).then(if (isSel) Modifier.border(2.5.dp, Color.White, CircleShape) else Modifier).clickable(onClick = remember(haptic, index, params, cIdx, onChanged) { { haptic.light(); params.selectedColorIndex = cIdx; edits.intValue++; onChanged() } }), contentAlignment = Alignment.Center) {
                    // The picker icon shows only on the selected swatch and never on swatch 0, so
                    // the first colour cannot be opened in the picker from here.
                    if (cIdx > 0 && isSel) SFSymbolIcon("slider.horizontal.3", null, Modifier.size(12.dp).clickable { onOpenColorPicker(cIdx) }, Color.White)
                }
            }
        }
    }
}

// Colour sets of the brake tabs and cards (as in BreakContentScreen.kt, which stays out of the build
// for its other LightBarView)
internal val brakeColorSets = listOf(
    listOf(Color(0xFFFF6B9D), Color(0xFFC44569), Color(0xFFEB4D4B), Color(0xFFFF9F43)),
    listOf(Color(0xFFFF9F43), Color(0xFFF39C12), Color(0xFFE53E3E), Color(0xFFEB4D4B)),
    listOf(Color(0xFF54A0FF), Color(0xFF2E86DE), Color(0xFF6C5CE7), Color(0xFFA29BFE)),
    listOf(Color(0xFF00D2D3), Color(0xFF01A3A4), Color(0xFF10B981), Color(0xFF34D399)),
    listOf(Color(0xFFFDCB6E), Color(0xFFF39C12), Color(0xFFE17055), Color(0xFFC44569)),
    listOf(Color(0xFFA29BFE), Color(0xFF6C5CE7), Color(0xFF4834D4), Color(0xFF2E86DE)),
)

/**
 * Maps each effect index to a preview style, and any index not listed, including negative ones,
 * falls back to Crawl; for example, index 9 gives Fill and index 14 gives Spark.
 */
private fun lightBarAnimFor(index: Int): LightBarAnim = when (index) {
    0, 1 -> LightBarAnim.Crawl
    2, 4, 5, 7, 8, 12 -> LightBarAnim.Breathe
    3, 6, 9, 10, 11 -> LightBarAnim.Fill
    13, 14, 15 -> LightBarAnim.Spark
    else -> LightBarAnim.Crawl
}

@Composable
private fun LightBarView(color: Color, brightness: Double, speed: Double, anim: LightBarAnim) {
    // The Canvas reads tickState, so each write to it from the loop below triggers a redraw.
    var tickState by remember { mutableLongStateOf(0L) }
    val infiniteTransition = rememberInfiniteTransition()
    // The transition climbs 1000 units over 50,000 ms, which is one unit every 50 ms, so
    // the truncated tick moves up by 1 about every 50 ms.
    val tick = infiniteTransition.animateFloat(initialValue = 0f, targetValue = 1000f, animationSpec = infiniteRepeatable(tween(50_000, easing = LinearEasing), RepeatMode.Restart))

    // Update tick state every 50ms
    LaunchedEffect(Unit) {
        // The loop lives as long as this composable is in the composition, and it is cancelled
        // with the LaunchedEffect when the view leaves. The sampled tick runs from 0 up to 1000
        // and restarts every 50 seconds.
        while (true) {
            tickState = tick.value.toLong()
            kotlinx.coroutines.delay(50)
        }
    }

    // Brightness on a 0 to 100 scale becomes a factor, with a floor of 0.08 so even 0% keeps the
    // bar faintly visible. At 50% the factor is 0.5, which gives a border alpha of 0.58, an endcap
    // alpha of 0.57 and a fill intensity of 0.6.
    val brightnessFactor = (brightness / 100.0).coerceIn(0.08, 1.0)
    val borderAlpha = remember(brightnessFactor) { (0.16 + brightnessFactor * 0.84).toFloat() }
    val endcapAlpha = remember(brightnessFactor) { (0.26 + brightnessFactor * 0.62).toFloat() }
    val fillIntensity = remember(brightnessFactor) { (0.35 + brightnessFactor * 0.50).toFloat() }
    val fillTop = color.copy(alpha = borderAlpha)
    // Dividing by 0.85 scales the intensity so the bottom stop reaches full alpha at full
    // brightness (0.85/0.85 = 1); at 50% it is 0.6/0.85, about 0.71.
    val fillBottom = color.copy(alpha = fillIntensity / 0.85f)

    fun DrawScope.drawEffect(t: Long) {
        val w = size.width
        val h = size.height

        // ── Endcaps ──
        val by = h / 2f
        // An endcap is drawn at 22 px in from each end, centred vertically.
        listOf(22f, w - 22f).forEach { sx ->
            val cr = 3.5f
            // A 7 px square with a 3.5 px corner radius renders as a dot; the next call adds an
            // 11.2 px halo at half the alpha.
            drawRoundRect(color.copy(alpha = endcapAlpha), topLeft = Offset(sx - cr, by - cr), size = androidx.compose.ui.geometry.Size(cr * 2, cr * 2), cornerRadius = CornerRadius(cr, cr))
            drawRoundRect(color.copy(alpha = endcapAlpha * 0.5f), topLeft = Offset(sx - cr * 1.6f, by - cr * 1.6f), size = androidx.compose.ui.geometry.Size(cr * 3.2f, cr * 3.2f), cornerRadius = CornerRadius(cr * 1.6f, cr * 1.6f))
        }

        // ── Border ──
        drawRoundRect(color.copy(alpha = borderAlpha), cornerRadius = CornerRadius(10f, 10f), style = Stroke(width = 1f))

        // ── Glow ──
        when (anim) {
            LightBarAnim.Crawl -> {
                // The glow pulses with a period of about 2π/0.06 ≈ 105 ticks, roughly 5.2 seconds,
                // scaled by the border alpha.
                val alpha = 0.3f + 0.3f * sin(t.toFloat() * 0.06f)
                drawLine(color.copy(alpha = alpha * borderAlpha), Offset(0f, by), Offset(w, by), 5f)
            }
            LightBarAnim.Breathe -> {
                // This glow pulses more slowly than Crawl, about 126 ticks or 6.3 seconds per
                // cycle, and only on the outline stroke.
                val alpha = 0.3f + 0.4f * sin(t.toFloat() * 0.05f)
                drawRoundRect(color.copy(alpha = alpha * borderAlpha * 0.4f), cornerRadius = CornerRadius(10f, 10f), style = Stroke(width = 2.5f))
            }
            LightBarAnim.Fill -> {
                // t % 120 is clamped to 60, so the fill grows across the bar over 60 ticks (about
                // 3 s), stays full for the rest of the cycle, and then restarts. For example, t =
                // 30 gives half width and t = 90 gives full width.
                val fillPct = ((t.toInt() % 120).coerceIn(0, 60) / 60f)
                // The gradient's end is set at the filled width, so the whole colour ramp always
                // fits inside the filled part.
                drawRect(brush = Brush.horizontalGradient(listOf(fillTop, fillBottom), 0f, fillPct * w), topLeft = Offset(0f, 1f), size = androidx.compose.ui.geometry.Size(fillPct * w, h - 2f))
            }
            LightBarAnim.Spark -> {
                val sy = by
                val speedVal = speed.roundToInt()
                // There are two sparks per speed step plus one, capped at 20; for example, speed 5
                // gives 11 sparks and speed 10 would give 21, capped to 20.
                val sparkCount = minOf(speedVal * 2 + 1, 20)
                for (k in 0 until sparkCount) {
                    val seed = k * 127 + 43
                    // Scaling the sine by 1e4 and keeping only the fractional part turns a small
                    // change of phase into a large jump, so each spark lands at a fresh
                    // pseudo-random x in [0, w) on every tick.
                    val noise = sin((seed.toFloat() * 0.037f) + t.toFloat() * 0.09f) * 1e4f
                    val noiseFract = noise - floor(noise)
                    val x = noiseFract * w
                    drawRoundRect(color.copy(alpha = (0.55 * brightnessFactor).toFloat()), topLeft = Offset(x - 1.5f, sy - 1.5f), size = androidx.compose.ui.geometry.Size(3f, 3f), cornerRadius = CornerRadius(1.5f, 1.5f))
                }
            }
            else -> {}
        }
    }

    // Only tickState is passed in; colour, brightness and style are captured by drawEffect from
    // the current composition.
    Canvas(modifier = Modifier.fillMaxWidth().height(18.dp), onDraw = { drawEffect(tickState) })
}

@Composable
private fun AppSliderRow(icon: String, value: Double, range: ClosedFloatingPointRange<Double>, label: String, decimals: Int = 0, onValueChange: (Double) -> Unit) {
    // The value label is right-aligned only when the language code is exactly "ar".
    val align = if (currentLanguage == "ar") androidx.compose.ui.text.style.TextAlign.Right else androidx.compose.ui.text.style.TextAlign.Left
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 18f.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        SFSymbolIcon(icon, null, Modifier.size(15f.dp), Color.White)
        // Slider works in Float, so the Double range and value are converted on the way in and
        // back to Double for the callback, which fires continuously while dragging.
        Slider(value = value.toFloat(), onValueChange = { onValueChange(it.toDouble()) }, valueRange = range.start.toFloat()..range.endInclusive.toFloat(), modifier = Modifier.weight(1f), colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.24f)))
        Text(text = label, color = Color.White, fontSize = 13.sp, textAlign = align, modifier = Modifier.padding(start = 8.dp))
    }
}
