/*
 * Draws one row of a device list inside a lazy list, joining a device model with its matching
 * server location, its BLE connection state and the map state shared with the enclosing screen.
 * The class holds the screen's MutableState holders, and invoke reads them to choose the location,
 * distance text, product image and status labels for the row at the given index. A tap is handled
 * by the lambda built by deviceClickAction, which receives the same holders so it can act on
 * selection, labels, markers and the map. The selected row's tint comes from the draw lambda
 * returned by selectionHighlight.
 */
package com.milerel.hiku.app.ui.screens

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.ui.components.DeviceProductVariant
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.Primary
import com.milerel.hiku.app.ui.theme.SoftGreen
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// MARK: - Row
internal class DiscoverScreenItem(
    private val items: List<DeviceModel>,
    private val appState: AppState,
    private val context: Context,
    private val isDark: Boolean,
    private val dScope: CoroutineScope,
    private val bleDevices: List<DeviceModel>,
    private val deviceLocations: MutableState<List<ApiService.DeviceLocation>>,
    private val selectedDeviceId: MutableState<String?>,
    private val x01MarkerProduct: MutableState<Bitmap?>,
    private val x01OfflineMarkerProduct: MutableState<Bitmap?>,
    private val labeledDevIds: MutableState<Set<String>>,
    private val deviceMarkers: MutableState<Map<String, Marker>>,
    private val aMap: MutableState<AMap?>,
    private val selectionPulseAnimator: MutableState<ValueAnimator?>,
    private val selectionPulseMarker: MutableState<Marker?>,
    private val resumeTrackingJob: MutableState<Job?>,
    private val labelHideJob: MutableState<Job?>,
    private val resolvedAddresses: MutableState<Map<String, String>>,
) {
    /**
     * Being an operator, an instance can be called like a function with the item scope and index,
     * and index must be within items or the lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        // A location matches when its deviceId or serialNumber equals either the device's serial
        // number or its id, so a record keyed by either identifier is found; the first match wins
        // and loc is null when none matches.
        val loc = deviceLocations.value.find {
            it.deviceId == device.serialNumber || it.deviceId == device.id ||
            it.serialNumber == device.serialNumber || it.serialNumber == device.id
        }
        // When distanceText returns null, the trailing distance text is left out of the row.
        val dist = distanceText(appState, loc)
        val isConnected = BleService.hasConfirmedState(device)
        val isSelected = selectedDeviceId.value == device.id
        // A product image is used only when a 3D product variant resolves from the stored device
        // params, the serial number and the id.
        val is3D = DeviceProductVariant.resolved(loadDeviceParams(device.id).product3DVariant, device.serialNumber, device.id) != null
        // For example, a 3D device that is connected uses x01MarkerProduct, an offline one uses
        // x01OfflineMarkerProduct, and a non-3D device gets null; a 3D device whose bitmap is
        // still null also falls back to the icon.
        val productBitmap = if (is3D) if (isConnected) x01MarkerProduct.value else x01OfflineMarkerProduct.value else null

        val rowShape = RoundedCornerShape(16.dp)
        // Keyed on isSelected, so the draw lambda is rebuilt only when this row's selection
        // changes.
        val highlightModifier = remember(isSelected) { selectionHighlight(isSelected) }
        // The click lambda is cached and rebuilt only when one of these keys changes, for instance
        // when the connection state flips.
        val handleClick = remember(appState, context, isDark, device, dScope, isConnected) {
            deviceClickAction(
                device = device,
                isConnected = isConnected,
                appState = appState,
                dScope = dScope,
                selectedDeviceId = selectedDeviceId,
                labeledDevIds = labeledDevIds,
                context = context,
                isDark = isDark,
                deviceMarkers = deviceMarkers,
                deviceLocations = deviceLocations,
                x01MarkerProduct = x01MarkerProduct,
                x01OfflineMarkerProduct = x01OfflineMarkerProduct,
                aMap = aMap,
                selectionPulseAnimator = selectionPulseAnimator,
                selectionPulseMarker = selectionPulseMarker,
                resumeTrackingJob = resumeTrackingJob,
                labelHideJob = labelHideJob,
            )
        }

        // clip comes before drawBehind and clickable so the selection tint and the press feedback
        // follow the 16dp rounded shape, while the outer 6dp padding lies outside that shape and
        // the inner padding inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp)
                .clip(rowShape)
                .drawBehind(highlightModifier)
                .clickable(onClick = handleClick)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Product image or fallback icon — grayscale when offline
            if (productBitmap != null) {
                // Offline devices show the product image fully desaturated and at 45% opacity.
                Image(
                    bitmap = productBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(46.dp).alpha(if (isConnected) 1f else 0.45f),
                    colorFilter = if (isConnected) null else ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }),
                    contentScale = ContentScale.Fit)
            } else {
                // Fallback tile of the same 46dp size keeps the text column aligned whether or not
                // a bitmap exists.
                Box(
                    modifier = Modifier.size(46.dp).clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
                    contentAlignment = Alignment.Center) {
                    SFSymbolIcon(name = "lightbulb.max.fill", modifier = Modifier.size(18.dp),
                        tint = if (isConnected) Primary else Color.Gray.copy(alpha = 0.5f))
                }
            }

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(device.name, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isConnected) 1f else 0.4f))
                    // The serial number label appears only when the serial is not blank.
                    device.serialNumber.ifBlank { null }?.let {
                        Text(it, style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
                    }
                    Text(if (isConnected) t("connected") else t("offline"),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                        color = if (isConnected) SoftGreen else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
                }
                val lat = loc?.lastLat
                val lng = loc?.lastLng
                val cachedAddr = resolvedAddresses.value[loc?.deviceId ?: ""]
                // An address from resolvedAddresses takes precedence over the location's lastCity.
                val addr = cachedAddr ?: loc?.lastCity
                if (addr != null) {
                    Text(addr,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                    // The relative time of the last fix is shown only together with an address.
                    loc?.lastLocationAt?.let { ts ->
                        Text(relativeTimeString(ts), style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f))
                    }
                } else {
                    // Shown both when no location matched and when the matched location has
                    // neither a resolved address nor a city.
                    Text(t("location_unknown"), style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
                }
            }

            if (dist != null) {
                Text(dist,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                    color = if (dist == t("near_you")) SoftGreen else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f))
            }
        }

        // With bleDevices.size equal to 3, dividers are drawn under indices 0 and 1 only; the 64dp
        // start inset equals 6dp outer padding plus 12dp inner padding plus the 46dp image, so the
        // line starts at the image's trailing edge.
        if (index < bleDevices.size - 1) {
            HorizontalDivider(modifier = Modifier.padding(start = 64.dp))
        }
    }
}

// A selected row gets a light primary tint behind it.
private fun selectionHighlight(isSelected: Boolean): DrawScope.() -> Unit = {
    if (isSelected) drawRect(Primary.copy(alpha = 0.1f))
}
