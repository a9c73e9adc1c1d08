/*
 * Shows a map of the user's devices with a bottom sheet listing the BLE devices and a locate
 * button. Each time the screen becomes active it fetches device locations from ApiService, moves
 * devices with a confirmed BLE state to the phone's last geocoded position, resolves addresses and
 * syncs those positions back. A single MapView is kept at file level and reused across
 * compositions. Its map setup runs in a posted DiscoverMapInitRunnable that fills aMap; only after
 * that can the pin effect and the listeners in the AndroidView update block act. Compose state
 * holders are created here and handed to helper functions, which read and write them.
 */
package com.milerel.hiku.app.ui.screens

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.Marker
import com.caverock.androidsvg.RenderOptions
import com.caverock.androidsvg.SVG
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.cardDark
import com.milerel.hiku.app.ui.theme.primary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// One MapView per process, reused across compositions.
private var cachedMapView: MapView? = null
/**
 * Guards MapView.onCreate so it runs once per process, even though the AndroidView factory runs
 * again each time the screen re-enters composition and gets the cached view back.
 */
private var cachedMapCreated = false
/**
 * These internal values live for the whole process, so they stay set after the screen leaves
 * composition.
 */
internal var mapInitialized = false
internal var haloAnimator: ValueAnimator? = null
internal var haloFrames: Array<BitmapDescriptor>? = null
internal var cachedHaloMarker: Marker? = null
private val cachedDeviceMarkers = mutableListOf<Marker>()

@Composable
fun DiscoverScreen(
    appState: AppState,
    isDark: Boolean,
    isActive: Boolean = true,
) {
    // Read so that a language change recomposes the screen.
    appState.language
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set by the AndroidView factory and read by mapLifecycleEffect.
    val mapView = remember { mutableStateOf<MapView?>(null) }
    val aMap = remember { mutableStateOf<AMap?>(null) }
    var showDeviceList by remember { mutableStateOf(false) }
    val selectedDeviceId = remember { mutableStateOf<String?>(null) }
    // Measured from the bottom sheet through onGloballyPositioned and used to lift the locate
    // button above the sheet.
    var sheetHeightPx by remember { mutableIntStateOf(0) }
    val deviceLocations = remember { mutableStateOf<List<ApiService.DeviceLocation>>(emptyList()) }
    val resolvedAddresses = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Stays null until the bitmap effect below finishes, or if makeMarkerProduct fails; the pin
    // repaint effect is keyed on both bitmaps, so it runs again once they arrive.
    val x01MarkerProduct = remember { mutableStateOf<Bitmap?>(null) }
    val x01OfflineMarkerProduct = remember { mutableStateOf<Bitmap?>(null) }

    val darkMode = isSystemInDarkTheme()
    val dScope = rememberCoroutineScope()
    // Keyed on the system dark theme, not on isDark, so the pin bitmaps are rebuilt when the
    // system theme flips; the rendering runs on Dispatchers.Default to keep SVG and bitmap work
    // off the main thread.
    LaunchedEffect(context, darkMode) {
        val density = context.resources.displayMetrics.density
        x01MarkerProduct.value = withContext(Dispatchers.Default) {
            makeMarkerProduct(context, density, darkMode, true)
        }
        x01OfflineMarkerProduct.value = withContext(Dispatchers.Default) {
            makeMarkerProduct(context, density, darkMode, false)
        }
    }

    // Recomputed on every recomposition from appState.devices.
    val bleDevices = appState.devices.filter { it.connectType == ConnectType.BLE }
    val onlineCount = bleDevices.count { BleService.hasConfirmedState(it) }

    // The effect restarts whenever isActive changes, and the change cancels the previous run; it
    // returns at once when the screen is inactive, so each activation does one new fetch.
    LaunchedEffect(isActive) {
        if (!isActive) return@LaunchedEffect
        try {
            deviceLocations.value = ApiService.fetchDeviceLocations()
            for (loc in deviceLocations.value) {
                Log.d("BLE", "deviceLoc: id=${loc.deviceId} lat=${loc.lastLat} lng=${loc.lastLng} at=${loc.lastLocationAt}")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a key change or leaving composition stops the coroutine
            // instead of being swallowed as a fetch error.
            if (e is CancellationException) throw e
            // Keep the last known locations when the fetch fails.
        }
        // Passes dScope, the composition's scope, rather than this effect's scope.
        resolveAddresses(dScope, resolvedAddresses, context, appState, deviceLocations.value)

        // Place devices with a confirmed BLE state at the phone's last geocoded position.
        val lat = appState.lastGeocodedLat
        val lng = appState.lastGeocodedLng
        val confirmed = bleDevices.filter { BleService.hasConfirmedState(it) }
        // Both coordinates at 0.0 count as no geocoded fix, and the overlay is skipped.
        if (confirmed.isNotEmpty() && (lat != 0.0 || lng != 0.0)) {
            // ifBlank { null } turns a blank string into null so the elvis falls through: full
            // address, then city, then null.
            val address = appState.locationFullAddress.ifBlank { null }
                ?: appState.locationCity.ifBlank { null }
            val updated = deviceLocations.value.toMutableList()
            for (device in confirmed) {
                // The key is the serial number, or the device id when the serial is blank; for
                // example serial "" and id "abc" gives "abc". It must match deviceId from the API
                // for the merge below to replace an entry rather than add one.
                val id = device.serialNumber.ifBlank { null } ?: device.id
                val index = updated.indexOfFirst { it.deviceId == id }
                if (index >= 0) {
                    // copy keeps the entry's other fields and overwrites only the coordinates and
                    // lastCity.
                    updated[index] = updated[index].copy(lastLat = lat, lastLng = lng, lastCity = address)
                } else {
                    updated.add(ApiService.DeviceLocation(id, null, lat, lng, address, null))
                }
            }
            // Assigning a new list changes the state value, which re-triggers the pin repaint
            // effect keyed on deviceLocations.value.
            deviceLocations.value = updated
            // Runs again so entries added in the loop above are passed to resolveAddresses too.
            resolveAddresses(dScope, resolvedAddresses, context, appState, deviceLocations.value)
            for (device in confirmed) {
                val id = device.serialNumber.ifBlank { null } ?: device.id
                // Each sync is a separate coroutine in the composition scope, so a slow or failing
                // call does not hold up the others and is not cancelled when isActive changes.
                dScope.launch {
                    syncDeviceLocation(id, lat, lng, address)
                }
            }
        }
    }

    val deviceMarkers = remember { mutableStateOf<Map<String, Marker>>(emptyMap()) }
    val markerDevIds = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val labelHideJob = remember { mutableStateOf<Job?>(null) }
    val selectedMarker = remember { mutableStateOf<Marker?>(null) }
    val pinAnimJob = remember { mutableStateOf<ValueAnimator?>(null) }
    val pinItems = remember {
        mutableStateOf<List<Triple<String, Pair<Double, Double>, Pair<Double, Double>>>>(emptyList())
    }
    val userMarker = remember { mutableStateOf<Marker?>(null) }
    val visibleLabelIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val userLat = remember { mutableDoubleStateOf(0.0) }
    val userLng = remember { mutableDoubleStateOf(0.0) }
    val userHaloMarker = remember { mutableStateOf<LocationSource.OnLocationChangedListener?>(null) }
    val locationJob = remember { mutableStateOf<LocationListener?>(null) }
    val locateJob = remember { mutableStateOf<Location?>(null) }
    val hasCenteredOnUser = remember { mutableStateOf(false) }
    val followJob = remember { mutableStateOf<Job?>(null) }

    // Locating starts only when permission is granted and the map is already set up; a grant that
    // arrives before aMap is filled does nothing further here.
    val locationPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            val map = aMap.value
            if (map != null) {
                requestLocate(context, locateJob, userMarker, dScope, map)
            }
        }
    }

    // Asks for fine location on each activation while it is not granted; the answer goes to the
    // launcher callback above.
    LaunchedEffect(isActive) {
        if (!isActive) return@LaunchedEffect
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            locationPermLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // mapLifecycleEffect receives this DisposableEffectScope so it can build the onDispose result
    // for this effect.
    DisposableEffect(lifecycleOwner) {
        mapLifecycleEffect(
            lifecycleOwner, mapView, locationJob, context, pinAnimJob, selectedMarker, aMap, userMarker, this,
        )
    }

    // Repaint device pins when locations, pin bitmaps or theme change.
    LaunchedEffect(deviceLocations.value, x01MarkerProduct.value, x01OfflineMarkerProduct.value, isDark) {
        // Nothing is drawn while the map is not set up; the init runnable is given the same state
        // holders.
        val map = aMap.value
        if (map != null) {
            updateDevicePins(
                context, appState, isDark, deviceLocations, pinItems, selectedDeviceId,
                x01MarkerProduct, x01OfflineMarkerProduct, deviceMarkers, markerDevIds, map,
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory hands back the process-wide MapView, creating it only the first time.
        AndroidView(
            factory = { ctx ->
                val map = cachedMapView ?: MapView(ctx, AMapOptions()).also {
                    cachedMapView = it
                }
                (map.parent as? ViewGroup)?.removeView(map)
                if (!cachedMapCreated) {
                    map.onCreate(Bundle())
                    cachedMapCreated = true
                }
                mapView.value = map
                map.post(
                    DiscoverMapInitRunnable(
                        map, isDark, ctx, aMap, userMarker, context, userHaloMarker, locationJob, locateJob,
                        hasCenteredOnUser, userLat, userLng, dScope, appState, bleDevices, deviceLocations,
                        pinItems, selectedDeviceId, x01MarkerProduct, x01OfflineMarkerProduct, deviceMarkers,
                        markerDevIds,
                    ),
                )
                map
            },
            modifier = Modifier.fillMaxSize(),
            update = { _ ->
                val gm = aMap.value
                if (gm != null) {
                    // update runs again when the values it reads change, so the map type follows
                    // isDark.
                    gm.mapType = if (isDark) AMap.MAP_TYPE_NIGHT else AMap.MAP_TYPE_NORMAL
                    // Setting a listener replaces the previous one, so each pass installs closures
                    // that capture the current isDark and appState.
                    gm.setOnMarkerClickListener { marker ->
                        onDeviceMarkerClick(
                            appState, dScope, markerDevIds, selectedDeviceId, visibleLabelIds, context, isDark,
                            deviceMarkers, deviceLocations, x01MarkerProduct, x01OfflineMarkerProduct, aMap,
                            pinAnimJob, selectedMarker, labelHideJob, marker,
                        )
                    }
                    // A tap on the empty map clears the selection by passing null.
                    gm.setOnMapClickListener {
                        selectDevice(
                            selectedDeviceId, appState, visibleLabelIds, context, isDark, deviceMarkers,
                            deviceLocations, x01MarkerProduct, x01OfflineMarkerProduct, aMap, pinAnimJob,
                            selectedMarker, null,
                        )
                        // The pending label-hide job is cancelled before all labels are hidden, so
                        // it cannot act on them afterwards.
                        labelHideJob.value?.cancel()
                        hideAllPinLabels(
                            visibleLabelIds, appState, context, isDark, deviceMarkers, deviceLocations,
                            selectedDeviceId, x01MarkerProduct, x01OfflineMarkerProduct,
                        )
                    }
                }
            },
        )

        val density = LocalDensity.current
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(
                    end = 16.dp,
                    bottom = with(density) { (sheetHeightPx + 16.dp.roundToPx()).toDp() },
                ),
        ) {
            LocateButton(isDark) {
                locateOnClick(context, locationPermLauncher, aMap, followJob, locateJob, userMarker, dScope)
            }
        }

        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .animateContentSize(animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f))
                .clip(RoundedCornerShape(34.dp))
                .background(
                    Brush.linearGradient(
                        colors = if (isDark) {
                            // Both gradient stops use the same color, so the fill is a flat 90%
                            // opacity.
                            listOf(
                                cardDark.copy(alpha = 0.9f),
                                cardDark.copy(alpha = 0.9f),
                            )
                        } else {
                            listOf(
                                Color.White.copy(alpha = 0.9f),
                                Color.White.copy(alpha = 0.9f),
                            )
                        },
                    ),
                )
                .border(
                    width = 0.5.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(Color.White.copy(alpha = 0.5f), Color.White.copy(alpha = 0.15f)),
                    ),
                    shape = RoundedCornerShape(34.dp),
                )
                .onGloballyPositioned { sheetHeightPx = it.size.height },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .clickable { showDeviceList = !showDeviceList }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SFSymbolIcon(
                    "location.viewfinder",
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = primary,
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        t("my_devices"),
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // The total BLE device count is the first format argument and the online count
                    // the second, filled into the translated template.
                    Text(
                        String.format(t("devices_online"), bleDevices.size, onlineCount),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                SFSymbolIcon(
                    "chevron.up",
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .rotate(if (showDeviceList) 180f else 0f),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                )
            }

            if (showDeviceList) {
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                // The list is capped at 280 dp and scrolls beyond that.
                LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    // DiscoverScreenItem returns a function that is called with the LazyItemScope
                    // and the item's index.
                    itemsIndexed(bleDevices) { index, device ->
                        DiscoverScreenItem(
                            bleDevices, appState, context, isDark, dScope, bleDevices, deviceLocations,
                            selectedDeviceId, x01MarkerProduct, x01OfflineMarkerProduct, visibleLabelIds,
                            deviceMarkers, aMap, pinAnimJob, selectedMarker, followJob, labelHideJob,
                            resolvedAddresses,
                        )(this, index)
                    }
                }
            }
        }
    }
}

// Renders a device pin with its glow as a marker bitmap.
private fun makeMarkerProduct(context: Context, density: Float, isDark: Boolean, online: Boolean): Bitmap? {
    // Any exception during rendering, such as a missing asset, makes the function return null.
    return try {
        val pinSvg = context.assets.open("pin-base.svg").use { SVG.getFromInputStream(it) }
        // The pin is 44 by 68 dp in pixels; at density 3 that is 132 by 204.
        val w = (44 * density).toInt()
        val h = (68 * density).toInt()
        val pinBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        pinSvg.renderToCanvas(Canvas(pinBmp), RenderOptions().viewPort(0f, 0f, w.toFloat(), h.toFloat()))

        val suffix1 = if (isDark) "dark" else "light"
        val suffix2 = if (online) "online" else "offline"
        val glowBitmap = context.assets.open("pin-glow-$suffix1-$suffix2.png").use { BitmapFactory.decodeStream(it) }
        // The glow's width uses the screen density, but its height uses the asset's own density
        // relative to 160 dpi; an asset at 480 dpi gives 3.0, so glowH is 312, while glowW at
        // screen density 3 is 240.
        val glowDensity = glowBitmap.density.toFloat() / 160f
        val glowW = (80 * density).toInt()
        val glowH = (104 * glowDensity).toInt()
        val glowBmp = Bitmap.createScaledBitmap(glowBitmap, glowW, glowH, false)

        // Centres the glow horizontally; with w 132 and glowW 240 the offset is -54, so the glow
        // overhangs both sides and is clipped to the pin's width.
        val glowOffX = (w - glowW) / 2
        // Aligns the glow's bottom with the pin's bottom; 204 - 312 gives -108, so the top of the
        // glow is cut off.
        val glowOffY = pinBmp.height - glowBmp.height
        // Adds two thirds of the glow height below the pin: 204 + (312 - 104) = 408.
        val stackedH = pinBmp.height + (glowBmp.height - glowBmp.height / 3).coerceAtLeast(0)
        val stacked = Bitmap.createBitmap(pinBmp.width, stackedH, Bitmap.Config.ARGB_8888)
        Canvas(stacked).apply {
            drawBitmap(pinBmp, 0f, 0f, null)
            drawBitmap(glowBmp, glowOffX.toFloat(), glowOffY.toFloat(), null)
        }
        // The source bitmaps are recycled once drawn into the stacked bitmap, since nothing reads
        // them afterwards.
        pinBmp.recycle()
        glowBmp.recycle()

        val pinPX = (44 * density).toInt()
        // The stacked width is already w, which is computed the same way as pinPX, so this scaled
        // copy keeps the stacked bitmap's size.
        val product = Bitmap.createScaledBitmap(stacked, pinPX, stacked.height * pinPX / stacked.width, true)
        stacked.recycle()
        product
    } catch (e: Exception) {
        null
    }
}

// Spread of pins sharing one spot, about 24 px at the current zoom (zoom 15 gives about 20 m).
internal fun currentSpreadRadiusMeters(): Double {
    // Uses zoom 15 when no MapView or camera position is available.
    val zoom = cachedMapView?.map?.cameraPosition?.zoom ?: 15f
    // The radius doubles for each zoom level out and halves for each level in: zoom 14 gives 40 m,
    // zoom 16 gives 10 m.
    return 20.0 * Math.pow(2.0, 15.0 - zoom)
}
