/*
 * Renders icons named by SF Symbol-style strings using Jetpack Compose. A private `when` lookup
 * turns a name into a Material ImageVector. When it returns null, each icon composable falls back
 * to its own local table of drawable resources, and if that also misses it emits nothing. The
 * sized overload only appends a size modifier and defers to the plain one. The gradient overload
 * draws the brush and then masks it with the glyph inside an offscreen layer. A separate
 * composable draws three looping equalizer bars from one infinite transition.
 */
package com.milerel.hiku.app.ui.components

import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.*
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.milerel.hiku.app.R

/** Maps an SF Symbol name to a Material icon, or null when there is none. */
private fun sfSymbol(name: String): ImageVector? = when (name) {
    "applelogo" -> Icons.Filled.PhoneIphone
    "wrench.and.screwdriver" -> Icons.Filled.Handyman
    "xmark.circle.fill" -> Icons.Filled.Cancel
    "sparkle" -> Icons.Filled.AutoAwesome
    "camera.macro" -> Icons.Filled.CameraAlt
    "person.circle" -> Icons.Outlined.AccountCircle
    "wand.and.stars" -> Icons.Filled.AutoFixHigh
    "trash.fill" -> Icons.Filled.Delete
    "play.fill" -> Icons.Filled.PlayArrow
    "circle.grid.cross.fill" -> Icons.Filled.GridOn
    "sunset.fill" -> Icons.Filled.WbTwilight
    "checkmark.circle.fill" -> Icons.Filled.CheckCircle
    "circle.grid.2x2.topleft.checkmark.filled" -> Icons.Filled.GridView
    "sun.max" -> Icons.Outlined.BrightnessHigh
    "circles.hexagongrid.fill" -> Icons.Filled.Hexagon
    "location.fill" -> Icons.Filled.LocationOn
    "paintpalette" -> Icons.Filled.Palette
    "arrow.left" -> Icons.Filled.ArrowBack
    "chevron.forward" -> Icons.Filled.ChevronRight
    "mic.fill" -> Icons.Filled.Mic
    "lightbulb.fill" -> Icons.Filled.Lightbulb
    "heart.slash" -> Icons.Filled.HeartBroken
    "line.horizontal.3" -> Icons.Filled.Menu
    "doc.badge.arrow.up" -> Icons.Filled.FileUpload
    "hand.raised" -> Icons.Filled.BackHand
    "arrow.right.to.line" -> Icons.Filled.KeyboardTab
    "magnifyingglass" -> Icons.Filled.Search
    "drop.halffull" -> Icons.Filled.Opacity
    "iphone.slash" -> Icons.Filled.PhoneDisabled
    "dice.fill" -> Icons.Filled.Casino
    "music.note.list" -> Icons.Filled.PlaylistPlay
    "personalhotspot.slash" -> Icons.Filled.WifiOff
    "eye.fill" -> Icons.Filled.Visibility
    "bubble.left.and.text.bubble.right" -> Icons.Outlined.Forum
    "arrow.down.circle.fill" -> Icons.Filled.ArrowCircleDown
    "circle" -> Icons.Outlined.Circle
    "arrow.up.right.circle.fill" -> Icons.Filled.CallMade
    "faceid" -> Icons.Filled.Face
    "iphone" -> Icons.Filled.Smartphone
    "circle.hexagonpath.fill" -> Icons.Filled.Interests
    "bolt.circle" -> Icons.Filled.Bolt
    "checkmark.seal" -> Icons.Filled.VerifiedUser
    "hourglass.fill" -> Icons.Filled.HourglassEmpty
    "touchid" -> Icons.Filled.Fingerprint
    "meteor" -> Icons.Filled.Star
    "eye.slash.fill" -> Icons.Filled.VisibilityOff
    "nosign" -> Icons.Filled.Block
    "number" -> Icons.Filled.Tag
    "drop.circle.fill" -> Icons.Filled.Water
    "arrow.right.circle.fill" -> Icons.Filled.ArrowCircleRight
    "pencil" -> Icons.Filled.Edit
    "lock.fill" -> Icons.Filled.Lock
    "repeat" -> Icons.Filled.Repeat
    "sun.min.fill" -> Icons.Filled.BrightnessLow
    "wifi.slash" -> Icons.Filled.WifiOff
    "lock.shield" -> Icons.Filled.Shield
    "bell.fill" -> Icons.Filled.Notifications
    "slowmo" -> Icons.Filled.Timelapse
    "lightbulb.min" -> Icons.Outlined.Lightbulb
    "arrow.up.circle.fill" -> Icons.Filled.ArrowCircleUp
    "music.note" -> Icons.Filled.MusicNote
    "plus.circle" -> Icons.Outlined.AddCircle
    "slash.circle" -> Icons.Filled.RemoveCircle
    "water.waves" -> Icons.Filled.Waves
    "mountain.2.fill" -> Icons.Filled.Landscape
    "envelope.fill" -> Icons.Filled.Email
    "bicycle.circle" -> Icons.Filled.PedalBike
    "chevron.right" -> Icons.Filled.ChevronRight
    "cube.transparent" -> Icons.Filled.ViewInAr
    "circle.hexagonpath" -> Icons.Outlined.Interests
    "moon.fill" -> Icons.Filled.Bedtime
    "cloud.rain.fill" -> Icons.Filled.Water
    "list.bullet" -> Icons.AutoMirrored.Filled.List
    "drop.fill" -> Icons.Filled.WaterDrop
    "crown.fill" -> Icons.Filled.WorkspacePremium
    "arrow.right.square.fill" -> Icons.Filled.ArrowForward
    "chevron.backward" -> Icons.Filled.ChevronLeft
    "ipad.and.iphone" -> Icons.Filled.Devices
    "square.stack.3d.up.fill" -> Icons.Filled.Layers
    "slider.horizontal.3" -> Icons.Filled.Tune
    "person.fill" -> Icons.Filled.Person
    "figure.fall" -> Icons.Filled.PersonOff
    "building.2" -> Icons.Filled.Business
    "arrow.up.right.square" -> Icons.Filled.OpenInNew
    "circle.lefthalf.filled" -> Icons.Outlined.Brightness6
    "speaker.wave.2.fill" -> Icons.AutoMirrored.Filled.VolumeUp
    "figure.run" -> Icons.Filled.DirectionsRun
    "bolt.fill" -> Icons.Filled.Bolt
    "arrow.down.and.line.horizontal.and.arrow.up" -> Icons.Filled.UnfoldLess
    "rectangle.stack" -> Icons.Filled.ViewAgenda
    "square.stack.fill" -> Icons.Filled.Layers
    "forward.fill" -> Icons.Filled.FastForward
    "rectangle.split.3x3.fill" -> Icons.Filled.GridOn
    "moon.zzz" -> Icons.Filled.Bedtime
    "bicycle" -> Icons.Filled.PedalBike
    "circle.fill" -> Icons.Filled.Circle
    "flame.circle.fill" -> Icons.Filled.LocalFireDepartment
    "pause.fill" -> Icons.Filled.Pause
    "paintbrush.fill" -> Icons.Filled.Brush
    "switch.2" -> Icons.Outlined.ToggleOn
    "icloud.fill" -> Icons.Filled.Cloud
    "arrow.up.and.line.horizontal.and.arrow.down" -> Icons.Filled.UnfoldMore
    "snowflake" -> Icons.Filled.AcUnit
    "checkmark.shield" -> Icons.Filled.VerifiedUser
    "cpu" -> Icons.Filled.Memory
    "map" -> Icons.Outlined.Map
    "mic" -> Icons.Outlined.Mic
    "tag" -> Icons.Filled.Tag
    "arrow.turn.up.right" -> Icons.Filled.SubdirectoryArrowRight
    "bell" -> Icons.Outlined.Notifications
    "link" -> Icons.Filled.Link
    "lock" -> Icons.Outlined.Lock
    "plus" -> Icons.Filled.Add
    "rays" -> Icons.Filled.WbSunny
    "tray" -> Icons.Filled.Inbox
    "wifi" -> Icons.Filled.Wifi
    "envelope.badge.fill" -> Icons.Filled.MarkEmailUnread
    "arrow.trianglehead.2.clockwise.rotate.90" -> Icons.Filled.Repeat
    "globe.americas.fill" -> Icons.Filled.Language
    "clock" -> Icons.Filled.Schedule
    "flame" -> Icons.Outlined.LocalFireDepartment
    "heart" -> Icons.Outlined.FavoriteBorder
    "house" -> Icons.Outlined.Home
    "pause" -> Icons.Outlined.Pause
    "power" -> Icons.Filled.PowerSettingsNew
    "radar" -> Icons.Filled.MyLocation
    "scope" -> Icons.Filled.MyLocation
    "trash" -> Icons.Outlined.Delete
    "xmark" -> Icons.Filled.Close
    "arrow.left.arrow.right" -> Icons.Filled.SwapHoriz
    "map.fill" -> Icons.Filled.Map
    "bolt.circle.fill" -> Icons.Filled.Bolt
    "hexagon.fill" -> Icons.Filled.Hexagon
    "smallcircle.filled.circle" -> Icons.Filled.Circle
    "arrow.down.circle" -> Icons.Outlined.ArrowCircleDown
    "ellipsis" -> Icons.Filled.MoreHoriz
    "exclamationmark.triangle.fill" -> Icons.Filled.Warning
    "hammer.fill" -> Icons.Filled.Build
    "waveform.path.ecg.rectangle.fill" -> Icons.Filled.MonitorHeart
    // Drawn from a drawable resource instead.
    "gyroscope" -> null
    "burst.fill" -> Icons.Filled.AutoAwesome
    "square.grid.3x3.fill" -> Icons.Filled.GridOn
    "checklist" -> Icons.Filled.Checklist
    "checkmark" -> Icons.Filled.Check
    "waveform.path.ecg" -> Icons.Filled.MonitorHeart
    "circle.hexagongrid.fill" -> Icons.Filled.Hexagon
    "light.beacon.max.fill" -> Icons.Filled.TipsAndUpdates
    "chevron.down" -> Icons.Filled.KeyboardArrowDown
    "chevron.left" -> Icons.Filled.ChevronLeft
    "square.3.layers.3d.top.filled" -> Icons.Filled.Layers
    "waveform" -> Icons.Filled.Equalizer
    "arrow.triangle.2.circlepath.icloud" -> Icons.Filled.CloudSync
    "paperplane" -> Icons.Filled.Send
    "light.max" -> Icons.Filled.Lightbulb
    "light.min" -> Icons.Filled.Lightbulb
    "lines.measurement.horizontal" -> Icons.Filled.Straighten
    "bubbles.and.sparkles" -> Icons.Filled.AutoAwesome
    "location.viewfinder" -> Icons.Filled.MyLocation
    "bubble.left.and.text.bubble.right.fill" -> Icons.Filled.Forum
    "macbook" -> Icons.Filled.Laptop
    "sun.max.fill" -> Icons.Filled.BrightnessHigh
    "person.2.fill" -> Icons.Filled.Group
    "poweroff" -> Icons.Filled.PowerOff
    "waveform.low" -> Icons.Filled.Equalizer
    "gearshape.2" -> Icons.Filled.Settings
    "waveform.path" -> Icons.Filled.Equalizer
    "rainbow" -> Icons.Filled.Palette
    "rectangle.portrait.and.arrow.right" -> Icons.Filled.ExitToApp
    "arrow.left.and.right.circle.fill" -> Icons.Filled.SwapHoriz
    "arrow.forward.circle.fill" -> Icons.Filled.ArrowForward
    "sparkles.2" -> Icons.Filled.AutoAwesome
    "leaf.fill" -> Icons.Filled.Eco
    "exclamationmark.circle" -> Icons.Outlined.Error
    "book.pages" -> Icons.Filled.MenuBook
    "moon.stars.fill" -> Icons.Filled.Nightlight
    "figure.walk.motion" -> Icons.Filled.DirectionsWalk
    "ipad.landscape" -> Icons.Filled.Tablet
    "chevron.right.circle.fill" -> Icons.Filled.KeyboardArrowRight
    "arrow.up.and.down.circle.fill" -> Icons.Filled.SwapVert
    "exclamationmark.triangle" -> Icons.Outlined.Warning
    "arrow.triangle.2.circlepath" -> Icons.Filled.Sync
    "antenna.radiowaves.left.and.right" -> Icons.Filled.SettingsInputAntenna
    "antenna.radiowaves.left.and.right.slash" -> Icons.Filled.SignalWifiBad
    "megaphone.fill" -> Icons.Filled.Campaign
    "gearshape.fill" -> Icons.Filled.Settings
    "stop.fill" -> Icons.Filled.Stop
    "arrow.left.and.right.righttriangle.left.righttriangle.right.fill" -> Icons.Filled.SwapHoriz
    "square.grid.2x2" -> Icons.Filled.GridView
    "square.grid.3x3" -> Icons.Filled.GridOn
    "qrcode.viewfinder" -> Icons.Filled.QrCodeScanner
    "lasso.badge.sparkles" -> Icons.Filled.TouchApp
    "shippingbox.fill" -> Icons.Filled.Inventory2
    "arrow.2.squarepath" -> Icons.Filled.Repeat
    "person.circle.fill" -> Icons.Filled.AccountCircle
    "backward.fill" -> Icons.Filled.FastRewind
    "arrow.uturn.left" -> Icons.Filled.Undo
    "bubble.left.and.bubble.right.fill" -> Icons.Filled.Chat
    "heart.fill" -> Icons.Filled.Favorite
    "speaker.wave.1" -> Icons.AutoMirrored.Filled.VolumeDown
    "flame.fill" -> Icons.Filled.LocalFireDepartment
    "house.fill" -> Icons.Filled.Home
    "bluetooth" -> Icons.Filled.Bluetooth
    "lock.shield.fill" -> Icons.Filled.Shield
    "arrow.clockwise.circle.fill" -> Icons.Filled.Refresh
    "gearshape" -> Icons.Outlined.Settings
    "camera.fill" -> Icons.Filled.CameraAlt
    "arrow.counterclockwise" -> Icons.Filled.Refresh
    "sparkles" -> Icons.Filled.AutoAwesome
    "person.badge.plus" -> Icons.Filled.PersonAdd
    "circle.grid.3x3" -> Icons.Filled.GridOn
    "star.fill" -> Icons.Filled.Star
    "lightbulb.max.fill" -> Icons.Filled.Lightbulb
    "person.3" -> Icons.Outlined.Groups
    "eye" -> Icons.Outlined.Visibility
    "eye.slash" -> Icons.Outlined.VisibilityOff
    "lock.open" -> Icons.Outlined.LockOpen
    else -> null
}

/** SF Symbol icon. Uses the mapped Material icon when there is one, otherwise
 *  a drawable resource tinted with [tint]; draws nothing for unknown names.
 */
@Composable
fun SFSymbolIcon(
    name: String,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    // The vector lookup runs first, so a name found there is always drawn as the Material icon,
    // even when the drawable table below also lists it.
    val vector = sfSymbol(name)
    if (vector != null) {
        // The tint is passed through unchanged, so the default Color.Unspecified is left to Icon's
        // own handling rather than being converted here.
        Icon(
            imageVector = vector,
            contentDescription = contentDescription,
            modifier = modifier,
            tint = tint,
        )
        // Returning here keeps the drawable fallback from also being composed; without it, a name
        // present in both tables would emit two nodes.
        return
    }
    // Reached only when the vector lookup gave null, for example "gyroscope" (an explicit null
    // there) or any battery name. Some names share a drawable: "battery.50" and "battery.50.bolt"
    // both resolve to ic_battery_50.
    val resId = when (name) {
        "battery.25.bolt" -> R.drawable.ic_battery_25
        "battery.75.bolt" -> R.drawable.ic_battery_75
        "battery.0" -> R.drawable.ic_battery_0
        "rectangle.3.group.fill" -> R.drawable.ic_rectangle_3_group
        "exclamationmark.brakesignal" -> R.drawable.ic_brake
        "gyroscope" -> R.drawable.ic_gyroscope
        "battery.50.bolt" -> R.drawable.ic_battery_50
        "figure.walk.motion" -> R.drawable.ic_figure_walk_motion
        "antenna.radiowaves.left.and.right" -> R.drawable.ic_antenna_radiowaves
        "battery.100.bolt" -> R.drawable.ic_battery_100
        "battery.25" -> R.drawable.ic_battery_25
        "battery.50" -> R.drawable.ic_battery_50
        "battery.75" -> R.drawable.ic_battery_75
        "battery.100" -> R.drawable.ic_battery_100
        else -> null
    }
    // A miss in both tables emits no composable at all, so nothing is laid out or drawn for an
    // unknown name, whatever the modifier says.
    if (resId != null) {
        // painterResource is itself composable, so the drawable is loaded during composition on
        // this branch only.
        val painter = painterResource(id = resId)
        // ContentScale.Fit keeps the drawable's aspect ratio inside the modifier's bounds. A color
        // filter is attached only when a tint was given, so the default shows the drawable's own
        // colors.
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Fit,
            colorFilter = if (tint != Color.Unspecified) ColorFilter.tint(tint) else null,
        )
    }
}

/** Size-aware variant: applies [size] to the modifier and delegates. */
@Composable
fun SFSymbolIcon(
    name: String,
    size: Dp,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    // The size is appended after the caller's chain. Any size constraint already in the modifier
    // therefore applies first, and this one is coerced within it.
    SFSymbolIcon(
        name = name,
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/** Gradient-tinted variant. Fills the glyph shape with [gradientTint]: the
 *  gradient is drawn first, then the glyph is composited onto it as a mask
 *  (DST_IN) in an offscreen layer. */
@Composable
fun SFSymbolIcon(
    name: String,
    modifier: Modifier = Modifier,
    gradientTint: Brush,
) {
    // This uses the same lookup order as the plain overload: a vector hit is drawn, and the
    // drawable table is consulted only on null.
    val vector = sfSymbol(name)
    if (vector != null) {
        // The description is fixed to null because this overload takes no description parameter,
        // so accessibility services skip it.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = modifier
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                .drawWithContent {
                    // The gradient fills the whole layer bounds first and becomes the destination
                    // that the glyph will mask.
                    drawRect(brush = gradientTint)
                    // Dropping to the Android canvas lets the layer be saved with an
                    // android.graphics.Paint carrying a PorterDuff xfermode.
                    val canvas = drawContext.canvas
                    // Both the saveLayer and the restore below go to this same native canvas, so
                    // every save is matched by one restore.
                    val nativeCanvas = canvas.nativeCanvas
                    // A fresh Paint is allocated on every draw pass of this lambda.
                    val paint = Paint().apply {
                        // With DST_IN, restoring the layer keeps the gradient only where the
                        // layer's pixels have alpha, scaled by that alpha. The glyph's color is
                        // ignored, and transparent glyph pixels erase the gradient.
                        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                    }
                    // Keep the gradient only where the glyph is drawn.
                    nativeCanvas.saveLayer(null, paint)
                    // The glyph is drawn into the saved layer, not directly over the gradient. The
                    // Black tint makes its pixels opaque, and only their alpha matters for the
                    // mask.
                    drawContent()
                    // Restore composites the layer onto the gradient using DST_IN. The offscreen
                    // compositing strategy confines that erasure to this icon's own buffer, so
                    // content already drawn behind the icon is not cut away.
                    canvas.nativeCanvas.restore()
                },
            tint = Color.Black,
        )
        // Returning here prevents the drawable branch from composing a second, unmasked copy.
        return
    }
    // This table is narrower than the plain overload's: only these five names. Battery names
    // therefore draw nothing here, even though the plain overload has drawables for them.
    val resId = when (name) {
        "rectangle.3.group.fill" -> R.drawable.ic_rectangle_3_group
        "exclamationmark.brakesignal" -> R.drawable.ic_brake
        "gyroscope" -> R.drawable.ic_gyroscope
        "figure.walk.motion" -> R.drawable.ic_figure_walk_motion
        "antenna.radiowaves.left.and.right" -> R.drawable.ic_antenna_radiowaves
        else -> null
    }
    // As in the plain overload, a miss in both tables emits nothing.
    if (resId != null) {
        // The drawable's own colors do not matter here, because the DST_IN mask below uses only
        // its alpha.
        val painter = painterResource(id = resId)
        // No color filter is set, since the visible color comes entirely from the gradient.
        Image(
            painter = painter,
            contentDescription = null,
            modifier = modifier
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                .drawWithContent {
                    // The gradient is laid down as the destination before the drawable is drawn,
                    // the same order as the vector branch.
                    drawRect(brush = gradientTint)
                    // This takes the native canvas so the layer can use the PorterDuff paint, as
                    // in the vector branch.
                    val canvas = drawContext.canvas
                    // The saveLayer and the restore below both target this canvas.
                    val nativeCanvas = canvas.nativeCanvas
                    // A new Paint is created on each draw pass.
                    val paint = Paint().apply {
                        // DST_IN keeps the gradient only under opaque drawable pixels.
                        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                    }
                    // Keep the gradient only where the glyph is drawn.
                    nativeCanvas.saveLayer(null, paint)
                    // The drawable's pixels land in the offscreen layer and serve purely as the
                    // alpha mask.
                    drawContent()
                    // Restoring composites the mask onto the gradient. The Offscreen strategy
                    // keeps the effect inside this element.
                    canvas.nativeCanvas.restore()
                },
            contentScale = ContentScale.Fit,
        )
    }
}

/** Three vertically-animating bars driven by an InfiniteTransition, each
 *  bar starting with its own delay. */
@Composable
fun AnimatedEqualizerIcon(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The label only names the transition in animation tooling; it does not affect behavior.
    val transition = rememberInfiniteTransition(label = "eq")
    // These are per-bar start delays in milliseconds, by index: the first bar starts at 0, the
    // middle at 200 and the last at 100, so the middle bar lags most. All bars share the same 800
    // ms loop, so the phase shifts persist across repeats.
    val delays = listOf(0, 200, 100)
    // Each entry is a State<Float>. The values are read only inside the Canvas draw lambda, so
    // animation frames trigger redraws rather than recomposition of this function.
    val bars = delays.mapIndexed { i, delay ->
        transition.animateFloat(
            initialValue = 0.3f,
            targetValue = 1.0f,
            animationSpec = infiniteRepeatable(
                animation = keyframes {
                    // One full rise-and-fall cycle takes 800 ms, the period every bar repeats on.
                    durationMillis = 800
                    // Starting at 0.3 means a bar never shrinks below 30% of the canvas height.
                    0.3f at 0
                    // Keyframes default to linear easing. For example, at 200 ms the first bar is
                    // at 0.65, the last (100 ms in) at 0.475, and the middle (not yet started) at
                    // 0.3.
                    1.0f at 400
                    // Ending at the starting value 0.3 lets RepeatMode.Restart jump back to time 0
                    // without a visible snap.
                    0.3f at 800
                },
                repeatMode = RepeatMode.Restart,
                initialStartOffset = StartOffset(delay),
            ),
            label = "bar$i",
        )
    }
    // Canvas has no intrinsic size, so the bars are visible only if the modifier gives it
    // dimensions.
    Canvas(modifier = modifier) {
        // Each bar is 18% of the width, so the three bars take 54% of it.
        val barWidth = size.width * 0.18f
        // The remaining 46% is split into two equal gaps. For a 100 px width, bars are 18 px wide
        // and each gap is 23 px.
        val gap = (size.width - 3 * barWidth) / 2f
        // Bar heights are fractions of the full canvas height, so a value of 1.0 fills it exactly.
        val fullHeight = size.height
        // A radius of half the bar width gives fully rounded ends.
        val cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
        // The order of `bars` matches `delays`, so the index also picks the horizontal slot.
        bars.forEachIndexed { idx, state ->
            val height = state.value * fullHeight
            // Bars start at x = 0, 41 and 82 for a 100 px width, so the last one ends flush at
            // 100.
            val x = idx * (barWidth + gap)
            // Placing the top at fullHeight minus height anchors each bar to the bottom edge, so
            // it grows upward. For example, with a 40 px height and a value of 0.3, the bar is 12
            // px tall and its top is at 28.
            drawRoundRect(
                color = color,
                topLeft = Offset(x, fullHeight - height),
                size = Size(barWidth, height),
                cornerRadius = cornerRadius,
            )
        }
    }
}
