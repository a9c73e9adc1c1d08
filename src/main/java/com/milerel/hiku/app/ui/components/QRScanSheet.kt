/*
 * Shows a tall black modal bottom sheet with a live camera preview that decodes only QR codes. On
 * top of the preview it draws a dimmed overlay with a rounded transparent window, white corner
 * brackets and a hint line. A decoded code, the close button and the sheet's own dismiss request
 * all go through the local finish function, so the caller gets exactly one onResult or onDismiss.
 * The BarcodeView built by AndroidView is kept in state so that a DisposableEffect can pause and
 * resume the camera with the host lifecycle. Pixel geometry computed from the inner box's
 * constraints is shared by the overlay and the hint text so they stay aligned.
 */
package com.milerel.hiku.app.ui.components

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.screens.FixSheetNavigationBar

/** Bottom sheet that scans a QR code; the result or the dismissal is delivered at most once. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QRScanSheet(
    onResult: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Remembered Compose state, so it survives recomposition; the lifecycle observer also reads it
    // so the camera is not restarted after a result has been delivered.
    var delivered by remember { mutableStateOf(false) }

    // The first call wins. Any later call is ignored, such as a dismiss request arriving while the
    // sheet closes after a scan or after the close button.
    fun finish(text: String?) {
        if (delivered) return
        delivered = true
        if (text != null) onResult(text) else onDismiss()
    }

    ModalBottomSheet(
        onDismissRequest = { finish(null) },
        sheetState = sheetState,
        containerColor = Color.Black,
        scrimColor = Color.Black.copy(alpha = 0.6f),
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        FixSheetNavigationBar()

        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val density = LocalDensity.current
            val navBarInsets = WindowInsets.navigationBars
            // These insets are read here because the sheet's contentWindowInsets are zero, so
            // content runs under the navigation bar and the bar height must be subtracted by hand
            // below.
            val navBottomPx = navBarInsets.getBottom(density)

            // Takes 85% of the screen height in dp and converts it to pixels; for example, 800dp
            // at density 2.75 gives 680dp, which is 1870px.
            val sheetHeightPx = with(density) {
                val screenHeightDp = LocalConfiguration.current.screenHeightDp
                (screenHeightDp * 0.85f).dp.toPx()
            }
            // toInt truncates any fraction of a pixel before converting back to dp.
            val sheetHeightDp = with(density) { sheetHeightPx.toInt().toDp() }

            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sheetHeightDp)
            ) {
                val containerWidth = constraints.maxWidth.toFloat()
                // This is the part of the box not covered by the navigation bar, so the cutout is
                // centred in the area the user can actually see.
                val visibleHeight = constraints.maxHeight.toFloat() - navBottomPx

                // Worked example: at a 1080px width the box is 702px and boxLeft is 189. With a
                // visible height of 1738px, boxTop is (1738 - 702) / 2 = 518, minus 40dp (110px at
                // density 2.75), which gives 408.
                val boxSize = containerWidth * 0.65f
                val boxLeft = (containerWidth - boxSize) / 2f
                val boxTop = (visibleHeight - boxSize) / 2f - with(density) { 40.dp.toPx() }

                val cornerRadius = with(density) { 16.dp.toPx() }
                val bracketLength = with(density) { 28.dp.toPx() }
                val bracketStroke = with(density) { 5.dp.toPx() }

                // Starts as null and is set inside the factory; that assignment changes the
                // DisposableEffect key, so the lifecycle observer is registered again once a view
                // exists.
                val barcodeView = remember { mutableStateOf<BarcodeView?>(null) }

                AndroidView(
                    factory = { ctx ->
                        BarcodeView(ctx).apply {
                            decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                            // decodeSingle reports one barcode and then stops decoding. The
                            // callback pauses the camera before finish closes the sheet.
                            decodeSingle(object : BarcodeCallback {
                                override fun barcodeResult(result: BarcodeResult) {
                                    pause()
                                    finish(result.text)
                                }

                                override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
                                }
                            })
                            // The view does not preview until resume is called, so the camera
                            // starts here when the view is created.
                            resume()
                            barcodeView.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Manage camera lifecycle
                val lifecycleOwner = LocalLifecycleOwner.current
                // Keyed on the view as well as the owner, so the first run with a null view is
                // replaced once the factory has stored the real one.
                DisposableEffect(lifecycleOwner, barcodeView.value) {
                    val observer = LifecycleEventObserver { _, event ->
                        when (event) {
                            // After delivery the camera stays off, even if the host resumes while
                            // the sheet is closing.
                            Lifecycle.Event.ON_RESUME -> if (!delivered) barcodeView.value?.resume()
                            Lifecycle.Event.ON_PAUSE -> barcodeView.value?.pause()
                            else -> {}
                        }
                    }
                    // addObserver replays events up to the current lifecycle state, so an already
                    // resumed host sends ON_RESUME at once.
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                        // The state is read at dispose time. When the key changes from null to the
                        // view, this pauses the new view, and the ON_RESUME replayed to the next
                        // observer starts it again.
                        barcodeView.value?.pause()
                    }
                }

                // Overlay: transparent cutout + white corner brackets
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The native canvas is used because the overlay relies on android.graphics
                    // Path boolean operations and arcTo.
                    val canvas = drawContext.canvas.nativeCanvas

                    val cutoutRight = boxLeft + boxSize
                    val cutoutBottom = boxTop + boxSize

                    // Darken outside the cutout
                    val overlayPath = android.graphics.Path().apply {
                        addRect(0f, 0f, size.width, size.height, android.graphics.Path.Direction.CW)
                        val cutout = android.graphics.Path().apply {
                            addRoundRect(
                                boxLeft, boxTop, cutoutRight, cutoutBottom,
                                cornerRadius, cornerRadius, android.graphics.Path.Direction.CW
                            )
                        }
                        // Subtracting the rounded rectangle from the full-size rectangle leaves a
                        // frame with a hole, so only the area outside the cutout is dimmed.
                        op(cutout, android.graphics.Path.Op.DIFFERENCE)
                    }
                    val overlayPaint = Paint().apply {
                        color = 0x8C000000.toInt()
                        isAntiAlias = true
                    }
                    canvas.drawPath(overlayPath, overlayPaint)

                    // Corner brackets
                    val radius = cornerRadius
                    val length = bracketLength
                    // d is the side of the square that bounds each corner arc, which keeps the
                    // bracket curves on the same radius as the cutout corners.
                    val d = radius * 2

                    val bracketPath = android.graphics.Path().apply {
                        // Top-left
                        moveTo(boxLeft, boxTop + radius + length)
                        // Each bracket is a straight leg along one side, a quarter arc around the
                        // corner and a leg along the other side. Passing false to arcTo joins the
                        // arc to the leg with a line instead of starting a new contour.
                        lineTo(boxLeft, boxTop + radius)
                        // The sweep starts at 180 degrees (the left edge) and turns +90 degrees to
                        // 270 degrees (the top edge), so the top-left curve matches the order in
                        // which the legs are drawn.
                        arcTo(RectF(boxLeft, boxTop, boxLeft + d, boxTop + d), 180f, 90f, false)
                        lineTo(boxLeft + radius + length, boxTop)
                        // Top-right
                        moveTo(cutoutRight - radius - length, boxTop)
                        lineTo(cutoutRight - radius, boxTop)
                        arcTo(RectF(cutoutRight - d, boxTop, cutoutRight, boxTop + d), 270f, 90f, false)
                        lineTo(cutoutRight, boxTop + radius + length)
                        // Bottom-left
                        moveTo(boxLeft, cutoutBottom - radius - length)
                        lineTo(boxLeft, cutoutBottom - radius)
                        // The bottom corners sweep -90 degrees, from 180 to 90 degrees here, so
                        // the arc runs from the vertical leg toward the horizontal one.
                        arcTo(RectF(boxLeft, cutoutBottom - d, boxLeft + d, cutoutBottom), 180f, -90f, false)
                        lineTo(boxLeft + radius + length, cutoutBottom)
                        // Bottom-right
                        moveTo(cutoutRight - radius - length, cutoutBottom)
                        lineTo(cutoutRight - radius, cutoutBottom)
                        arcTo(RectF(cutoutRight - d, cutoutBottom - d, cutoutRight, cutoutBottom), 90f, -90f, false)
                        lineTo(cutoutRight, cutoutBottom - radius - length)
                    }

                    val bracketPaint = Paint().apply {
                        color = android.graphics.Color.WHITE
                        style = Paint.Style.STROKE
                        strokeWidth = bracketStroke
                        // Round caps soften the loose ends of the brackets and give them their
                        // look; the joins at the arcs are not affected.
                        strokeCap = Paint.Cap.ROUND
                        isAntiAlias = true
                    }
                    canvas.drawPath(bracketPath, bracketPaint)
                }

                // Hint text below the cutout box
                Text(
                    text = t("qr_scan_hint"),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = ((boxTop + boxSize) / density.density).dp + 24.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 14.sp
                )

                // Close button
                IconButton(
                    onClick = { finish(null) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                ) {
                    // The close button calls finish(null), so it reports a dismissal just as a
                    // swipe or scrim tap does; the icon has no content description.
                    Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                }
            }
        }
    }
}
