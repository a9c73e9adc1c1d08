/*
 * Builds the signed-in main screen and a dialog that offers an app update. MainScreen keeps all
 * screen state in remembered MutableState holders. It hands them to SharedTransitionContent and to
 * the sheets, which flip them back to open or close each other. Popups run in order: the screen
 * calls PopupGate.hold on first composition, the What's New sheet sets whatsNewFinished, the
 * update step runs, and whatsNewDidDismiss lets scheduled popups such as the rating dialog go
 * ahead. For the update dialog, AppUpdatePrompt drives the scrim and blur animations,
 * AppUpdateScaledCard scales the card to fit the screen, and AppUpdateDialogCard draws the card.
 */
package com.milerel.hiku.app.ui.screens

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.zIndex
import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.res.painterResource
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.AppearanceMode
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.PopupGate
import com.milerel.hiku.app.ui.components.QRScanSheet
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.softRed
import com.milerel.hiku.app.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A tab's position in this list is the index that selectedTab holds; MainScreen treats index 1 as
 * Explore, and labelKey goes through t() for the label text.
 */
private val tabs = listOf(
    TabItem("home", R.drawable.ic_home),
    TabItem("explore_1", R.drawable.ic_sparkles)
)

/**
 * Needs the BoxScope receiver so it can align itself to the parent's bottom edge. Entering, the
 * bar slides up from half its height over 220 ms and fades in 40 ms late. Leaving, it slides its
 * full height in 160 ms while the fade ends at 110 ms, so it is gone before the slide finishes.
 * Its zIndex of 5 keeps it above the tab content but below the banner (50) and the selection bars
 * (100).
 */
@Composable
private fun BoxScope.HomeBottomNavigation(
    visible: Boolean,
    selectedIndex: Int,
    expanded: Boolean,
    onTabSelected: (Int) -> Unit
) {
    val scope = rememberCoroutineScope()
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .zIndex(5f),
        enter = slideInVertically(
            animationSpec = tween(
                durationMillis = 220,
                easing = FastOutSlowInEasing
            ),
            initialOffsetY = { it / 2 }
        ) + fadeIn(
            animationSpec = tween(
                durationMillis = 160,
                delayMillis = 40
            )
        ),
        exit = slideOutVertically(
            animationSpec = tween(
                durationMillis = 160,
                easing = FastOutSlowInEasing
            ),
            targetOffsetY = { it }
        ) + fadeOut(
            animationSpec = tween(
                durationMillis = 110
            )
        )
    ) {
        // MainScreen, the only caller, always passes expanded = true, so every tab pill shows and
        // a tap selects that tab.
        BottomNavigation(
            selectedIndex = selectedIndex,
            expanded = expanded,
            onTabSelected = onTabSelected,
            onExpandRequest = {
                scope.launch {
                }
            }
        )
    }
}

/**
 * Three flags drive the dialog. open drives the scrim, contentVisible drives the card's alpha and
 * scale, and closing picks the slower exit timings and makes close() run only once.
 */
@Composable
private fun AppUpdatePrompt(
    dark: Boolean,
    message: String,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var contentVisible by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }

    // On API 31 and later it waits one frame before raising the flags, so the dialog's first frame
    // draws with the scrim and card hidden and both then animate in. Older versions set the flags
    // at once.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT < 31) {
            open = true
            contentVisible = true
            return@LaunchedEffect
        }
        withFrameNanos {}
        contentVisible = true
        open = true
    }

    // Fades the scrim to 0.68 in dark mode or 0.54 in light, or to 0 when closed, taking 420 ms to
    // close against 220 ms to open. The same value also sets the window blur radius below.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (open) {
            if (dark) 0.68f else 0.54f
        } else {
            0f
        },
        animationSpec = tween(
            durationMillis = if (closing) 420 else 220,
            easing = LinearOutSlowInEasing
        ),
        label = "appUpdateScrimAlpha"
    )
    // The card fades out in 150 ms when closing, faster than its 240 ms fade in.
    val cardAlpha by animateFloatAsState(
        targetValue = if (contentVisible) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (closing) 150 else 240,
            easing = FastOutLinearInEasing
        ),
        label = "appUpdateCardAlpha"
    )
    // The card grows from 0.985 to 1 on a spring when opening. When closing it shrinks back over a
    // fixed 340 ms tween, so the exit has a known length.
    val cardScale by animateFloatAsState(
        targetValue = if (contentVisible) 1f else 0.985f,
        animationSpec = if (closing) {
            tween(
                durationMillis = 340,
                easing = FastOutLinearInEasing
            )
        } else {
            spring(dampingRatio = 0.8f, stiffness = 360f)
        },
        label = "appUpdateCardScale"
    )

    // Every dismissal path runs this: back press, a tap on the scrim, and the keep-using button.
    // The closing guard ignores repeat calls, so onDismiss fires only once. On API 31 and later it
    // waits 520 ms, longer than the 420 ms scrim fade, before onDismiss removes the prompt; on
    // older versions it waits 240 ms.
    fun close() {
        if (closing) return
        closing = true
        contentVisible = false
        open = false
        scope.launch {
            delay(if (Build.VERSION.SDK_INT < 31) 240 else 520)
            onDismiss()
        }
    }

    // Turning off platform width and decor fitting lets the content fill the whole window, so the
    // scrim below covers the full screen.
    Dialog(
        onDismissRequest = ::close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The dialog's platform window is taken from the view's parent. If that parent is not a
        // DialogWindowProvider, the window is null and the SideEffect does nothing.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Runs after every successful recomposition. Because it reads scrimAlpha, each animation
        // frame updates the blur. For example, a 0.54 scrim gives round(56 × 0.54) = 30 px and
        // 0.68 gives 38 px. The platform dim is set to zero because the Box draws its own scrim.
        SideEffect {
            dialogWindow?.let { window ->
                window.setDimAmount(0f)
                if (Build.VERSION.SDK_INT >= 31) {
                    window.attributes = window.attributes.apply {
                        blurBehindRadius = (56 * scrimAlpha).roundToInt()
                    }
                }
            }
        }
        // A tap anywhere outside the card closes the dialog, with no ripple. The card's own empty
        // click handler takes taps on the card, so they never reach this one.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = ::close
                ),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(HikuScrim.copy(alpha = scrimAlpha))
            )
            // AppUpdateScaledCard calls the content lambda with 1f, so contentScale is 1 here and
            // the fitting is done by the layer scale.
            AppUpdateScaledCard(
                cardAlpha = cardAlpha,
                cardScale = cardScale,
                title = stringResource(R.string.update_available_title),
                subtitle = message
            ) { contentScale ->
                AppUpdateDialogCard(
                    scale = contentScale,
                    dark = dark,
                    message = message,
                    onKeepUsing = ::close,
                    onUpdate = onUpdate
                )
            }
        }
    }
}

/**
 * Uses a SubcomposeLayout so a reference copy of the card can be measured first and its height
 * used to choose a scale. Example: on a 360 × 800 dp screen at density 1 with the reference card
 * 300 px tall, the width ratio is (360 − 48) / 366 ≈ 0.852. The height ratio is (800 − 48) /
 * max(300, 590) ≈ 1.27. fitScale is min(1, 0.852, 1.27) = 0.852, and visualScale is 0.852 × 0.80 ≈
 * 0.68.
 */
@Composable
private fun AppUpdateScaledCard(
    cardAlpha: Float,
    cardScale: Float,
    title: String,
    subtitle: String,
    content: @Composable (Float) -> Unit
) {
    SubcomposeLayout(modifier = Modifier.fillMaxSize()) { constraints ->
        val cardWidthPx = 366.dp.roundToPx()
        val measurementMarginPx = 48.dp.toPx()
        // Acts as a floor on the height used in the fit ratio, so a short message never makes the
        // height limit looser than a 590 dp card would.
        val targetContentHeightPx = 590.dp.toPx()

        // An unscaled reference card sets the height used to fit the card on screen.
        val referenceMeasurable = subcompose("typography-sizing") {
            // Only the height of this copy matters, and the card's layout does not depend on dark,
            // so light colours are used. The dialog's width limit of 366 dp matches cardWidthPx,
            // so this copy and the shown card lay out alike.
            AppUpdateDialogCard(
                scale = 1f,
                dark = false,
                message = subtitle,
                onKeepUsing = {},
                onUpdate = {}
            )
        }.single()
        // The height is measured with a fixed width and no height limit, giving the card's natural
        // height at the design width.
        val referenceHeightPx = referenceMeasurable
            .measure(Constraints.fixedWidth(cardWidthPx))
            .height
            .toFloat()
        // coerceAtLeast keeps the scale positive. Without it, a screen smaller than the 48 dp
        // margin would give a negative ratio.
        val fitScale = min(
            1f,
            min(
                (constraints.maxWidth - measurementMarginPx) / cardWidthPx,
                (constraints.maxHeight - measurementMarginPx) /
                    max(referenceHeightPx, targetContentHeightPx)
            )
        ).coerceAtLeast(0.01f)
        val visualScale = fitScale * 0.80f

        // The slot ids must differ from the reference's, or subcompose would reuse the same
        // composition. Measuring at the reference size makes the shown card's box match what was
        // used to compute fitScale.
        val contentPlaceable = subcompose("typography-content") {
            // The card is composed at its base size; the layer below applies visualScale.
            content(1f)
        }.single().measure(Constraints.fixed(cardWidthPx, referenceHeightPx.roundToInt()))

        // The layout takes all the space it is given and places the card centred at its unscaled
        // size. With a 366 px card in a 360 px space, left is (360 − 366) / 2 = −3, so the card
        // overhangs slightly before scaling.
        layout(constraints.maxWidth, constraints.maxHeight) {
            val left = (constraints.maxWidth - contentPlaceable.width) / 2
            val top = (constraints.maxHeight - contentPlaceable.height) / 2
            // Scaling in the layer leaves measurement alone. The layer pivots at its centre by
            // default, so the card shrinks toward the middle; the open and close scale (cardScale)
            // is multiplied with the fit (visualScale).
            contentPlaceable.placeWithLayer(
                left,
                top,
                zIndex = 0f
            ) {
                alpha = cardAlpha
                scaleX = cardScale * visualScale
                scaleY = cardScale * visualScale
            }
        }
    }
}

/**
 * Every padding, corner, spacing and font size is multiplied by scale through scaledDp or sp ×
 * scale. The outer and keep-using borders stay at 1 dp and do not scale.
 */
@Composable
private fun AppUpdateDialogCard(
    scale: Float,
    dark: Boolean,
    message: String,
    onKeepUsing: () -> Unit,
    onUpdate: () -> Unit
) {
    val scaledDp = { value: Float -> (value * scale).dp }
    val shape = RoundedCornerShape(scaledDp(18f))
    // Checks the device once per composition instance. When isMiuiDevice() reports true, the card
    // gets a solid background instead of hikuGlass.
    val isMiui = remember { isMiuiDevice() }
    val cardModifier = if (isMiui) {
        Modifier.background(if (dark) Color(0xFF1E1E1E) else Color.White)
    } else {
        Modifier.hikuGlass()
    }

    // The empty click handler takes taps on the card, so they don't reach the close handler on the
    // full-screen Box behind it.
    Box(
        modifier = Modifier
            .widthIn(max = 366.dp)
            .fillMaxWidth()
            .clip(shape)
            .then(cardModifier)
            .border(1.dp, HikuBorder(dark), shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            )
            .padding(scaledDp(24f))
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(scaledDp(16f))
        ) {
            Text(
                text = stringResource(R.string.update_available_title),
                color = Color.White,
                fontSize = 18.sp * scale,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = message,
                color = Color.White,
                fontSize = 15.sp * scale
            )
            // The caution line sits between the message and the buttons, in bold red at the
            // smallest font size.
            Text(
                text = stringResource(R.string.update_caution),
                color = Color(0xFFEF4444).copy(alpha = 0.9f),
                fontSize = 11.sp * scale,
                fontWeight = FontWeight.Bold
            )
            // Both buttons have weight 1, so they split the row's width evenly after the 12-unit
            // gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(scaledDp(12f))
            ) {
                // In AppUpdatePrompt, onKeepUsing is close(), so this button plays the full exit
                // animation before dismissing.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(scaledDp(40f))
                        .clip(RoundedCornerShape(scaledDp(20f)))
                        .border(1.dp, HikuBorder(dark), RoundedCornerShape(scaledDp(20f)))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onKeepUsing
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.keep_using_version),
                        color = Color.White,
                        fontSize = 14.sp * scale,
                        fontWeight = FontWeight.Bold
                    )
                }
                // In MainScreen, onUpdate opens the update and clears showAppUpdate right away.
                // That removes the dialog without the close animation.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(scaledDp(40f))
                        .clip(RoundedCornerShape(scaledDp(20f)))
                        .border(
                            scaledDp(2f),
                            HikuAccent,
                            RoundedCornerShape(scaledDp(20f))
                        )
                        .background(
                            if (dark) Color(0x991AADDC) else Color(0x33007AFF)
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onUpdate
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.update_now),
                        color = Color.White,
                        fontSize = 14.sp * scale,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/** The bottom bar over [tabs]: one pill per tab, the selected one highlighted. */
@Composable
private fun BottomNavigation(
    selectedIndex: Int,
    expanded: Boolean,
    onTabSelected: (Int) -> Unit,
    onExpandRequest: () -> Unit
) {
    // Read once here for the unselected icon and label tint, shown at 60% alpha.
    val onSurface = MaterialTheme.colorScheme.onSurface
    Box(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            tabs.forEachIndexed { index, tab ->
                val selected = index == selectedIndex
                // Collapsed, only the selected tab shows and a tap asks to expand.
                if (expanded || selected) {
                    // In the expanded bar a tap selects that tab. In the collapsed bar the only
                    // pill drawn is the selected one, and a tap there calls onExpandRequest
                    // instead.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) HikuAccent.copy(alpha = 0.18f) else Color.Transparent)
                            .clickable { if (expanded) onTabSelected(index) else onExpandRequest() }
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The icon has no content description because the label next to it already
                        // names the tab.
                        androidx.compose.material3.Icon(
                            painter = painterResource(tab.iconResId),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (selected) HikuAccent else onSurface.copy(alpha = 0.6f)
                        )
                        Text(
                            text = t(tab.labelKey),
                            color = if (selected) HikuAccent else onSurface.copy(alpha = 0.6f),
                            fontSize = 14.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
            }
        }
    }
}

/**
 * The main host once logged in: Home and Explore tabs with the device overlay over them, the bottom
 * bar, the selection bars, the sheets reached from Home, the permission flow and the one-shot popups
 * ordered by PopupGate (What's New, app update, rating, then the rest).
 */
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(appState: AppState, showBottomBar: Boolean = true) {
    // Popups wait until What's New reports whether it shows.
    remember {
        // The remember block runs only on first composition, so PopupGate.hold() is not repeated
        // on recomposition. The screen holds it again if it leaves composition and returns. The
        // true is just the value that gets remembered.
        PopupGate.hold()
        true
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sysDark = isSystemInDarkTheme()
    // SYSTEM follows the system dark setting read on this composition; DARK and LIGHT override it.
    val isDark = when (appState.appearanceMode) {
        AppearanceMode.DARK -> true
        AppearanceMode.LIGHT -> false
        AppearanceMode.SYSTEM -> sysDark
    }

    val selectedTab = remember { mutableIntStateOf(0) }
    // Set true the first time tab 1 is chosen and never reset here. It is handed to
    // SharedTransitionContent together with the tab index.
    val exploreCreated = remember { mutableStateOf(false) }
    // While it is non-null the device overlay is open, the bottom bar hides and the effect at the
    // device check below may start a connection.
    val deviceControlTarget = remember { mutableStateOf<DeviceModel?>(null) }
    val bootSuppressIds = remember { mutableStateOf(emptySet<String>()) }
    val bootMode = remember { mutableStateOf(false) }
    // Non-null shows the connecting sheet for that device over the device overlay.
    val connectingTarget = remember { mutableStateOf<DeviceModel?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val pageIndex = remember { mutableIntStateOf(0) }
    // Holds a device tapped while permissions were missing, until the BLE permission result
    // arrives.
    val pendingDeviceForConnect = remember { mutableStateOf<DeviceModel?>(null) }
    val groupControlTarget = remember { mutableStateOf<ApiService.DeviceGroup?>(null) }
    val showSettings = remember { mutableStateOf(false) }
    val showMessages = remember { mutableStateOf(false) }
    val showLogin = remember { mutableStateOf(false) }
    val showRegister = remember { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }
    val showGroupSetup = remember { mutableStateOf(false) }
    val showDiscover = remember { mutableStateOf(false) }
    val showWhatsNew = remember { mutableStateOf(false) }
    val whatsNewFinished = remember { mutableStateOf(false) }
    val appUpdateSequenceHandled = remember { mutableStateOf(false) }
    val showAppUpdate = remember { mutableStateOf(false) }
    val showAutoRatePopup = remember { mutableStateOf(false) }
    val exploreLoadedOnce = remember { mutableStateOf(false) }
    val lastExploreUid = remember { mutableStateOf<Int?>(null) }
    // Starts with the group's own device list and may be replaced by the result of
    // loadGroupDevices.
    val groupDeviceSerials = remember { mutableStateOf<List<String>>(emptyList()) }
    val showGroupDeviceList = remember { mutableStateOf(false) }

    // Permission flow: location first, then the BLE runtime permissions, then notifications.
    val bleLocationBanner = remember { mutableStateOf(false) }
    val bannerNeedLoc = remember { mutableStateOf(false) }
    val bannerNeedBle = remember { mutableStateOf(false) }
    val permissionRequestInFlight = remember { mutableStateOf(false) }
    val triedLocationPerm = remember { mutableStateOf(false) }
    val showPermissionsDialog = remember { mutableStateOf(false) }
    // API 31 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions only need fine
    // location. The array is remembered so its identity stays the same across recompositions.
    val bleRuntimePermissions = remember {
        if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    // The notification permission result is not used; the request is only started from the
    // permission helpers.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The result map is ignored and the permissions are checked again with
    // hasAllBleRuntimePermissions. If any is still missing, a pending device is dropped and does
    // not open. A failed reconnect is swallowed, so the overlay still opens.
    val bleScanPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        scope.launch { finishBleLocPermFlow(context, appState, bleLocationBanner, bleRuntimePermissions, notificationLauncher) }
        // A device tapped while permissions were missing opens once they are granted.
        val pending = pendingDeviceForConnect.value
        if (pending != null) {
            pendingDeviceForConnect.value = null
            if (hasAllBleRuntimePermissions(bleRuntimePermissions, context)) {
                deviceControlTarget.value = pending
                try { BleService.reconnectIfNeeded(pending) } catch (_: Exception) {}
            }
        }
    }
    // The single location result is passed to onLocationPermissionResult together with the BLE
    // launcher, so that helper can continue the chain to the BLE runtime permissions.
    val locSingleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onLocationPermissionResult(
            scope, bleRuntimePermissions, context, permissionRequestInFlight, triedLocationPerm,
            bleScanPermLauncher, appState, showPermissionsDialog, notificationLauncher, granted
        )
    }
    // Starts the permission flow once, when the screen enters composition.
    LaunchedEffect(Unit) {
        requestBlePermissions(
            context, locSingleLauncher, bleScanPermLauncher, bleRuntimePermissions,
            bannerNeedLoc, bannerNeedBle, bleLocationBanner
        )
    }

    // Popups: What's New, then the app update prompt, then whatever PopupGate queued.
    LaunchedEffect(Unit) { showWhatsNewAfterDelay(context, showWhatsNew, whatsNewFinished) }
    // Runs once and waits for the update check; the step below reacts when
    // appState.isAppUpdateCheckComplete changes.
    LaunchedEffect(Unit) { checkAppUpdateAfterDelay(appState) }
    // Keyed on both flags, so the step runs again whichever finishes last: the What's New sheet or
    // the update check.
    LaunchedEffect(whatsNewFinished.value, appState.isAppUpdateCheckComplete) {
        showAppUpdateAfterWhatsNew(appState, whatsNewFinished, appUpdateSequenceHandled, showAppUpdate)
        // With no update to show, a What's New that was shown also releases the queue.
        if (appUpdateSequenceHandled.value && !showAppUpdate.value) PopupGate.whatsNewDidDismiss()
    }
    // The rating is marked as shown before the popup opens, so it counts once even if the user
    // dismisses it.
    LaunchedEffect(Unit) {
        PopupGate.schedule {
            if (appState.shouldShowAutoRating) {
                appState.markRatingShown()
                showAutoRatePopup.value = true
            }
        }
    }
    // Runs again whenever appState.pendingOpenMessages changes.
    LaunchedEffect(appState.pendingOpenMessages) { openPendingMessages(appState, showMessages) }
    // Keyed on userId, so switching accounts starts a fresh set. It is seeded with the current
    // message ids, so messages that already exist raise no banner.
    val knownMessageIds = remember(appState.userId) { mutableStateOf(appState.messages.map { it.id }.toSet()) }
    // The key is the list of id and isRead pairs, so the effect runs again when a message arrives
    // or a message's read state changes.
    LaunchedEffect(appState.messages.map { it.id to it.isRead }) { bannerNewUnreadMessage(knownMessageIds, appState) }
    // Runs on every tab change and passes the load-tracking holders to loadExploreOnTab.
    LaunchedEffect(selectedTab.intValue) {
        if (selectedTab.intValue == 1) exploreCreated.value = true
        loadExploreOnTab(selectedTab.intValue, appState, exploreLoadedOnce, lastExploreUid)
    }
    // A device opened while it is not ready gets the connecting sheet over its overlay; once ready the
    // sheet opens its control (ConnectingSheetContent).
    LaunchedEffect(deviceControlTarget.value?.id) {
        val device = deviceControlTarget.value ?: return@LaunchedEffect
        if (device.connectType == ConnectType.BLE && !device.isOTABootloader && !BleService.isDeviceReady(device)) connectingTarget.value = device
    }
    // Keyed on the group itself. The sheet opens at once with the group's serials, and a failed
    // load leaves those serials in place.
    LaunchedEffect(groupControlTarget.value) {
        groupControlTarget.value?.let {
            groupDeviceSerials.value = it.devices; showGroupDeviceList.value = true
            try { loadGroupDevices(it, groupDeviceSerials) } catch (_: Exception) {}
        }
    }
    // Closing the group's device list also leaves the group.
    LaunchedEffect(showGroupDeviceList.value) {
        if (!showGroupDeviceList.value) groupControlTarget.value = null
    }

    // Z order inside this Box: bottom bar at 5, message banner at 50, selection bars at 100.
    Box(modifier = Modifier.fillMaxSize().background(AppTheme.pageBg(isDark))) {
        SharedTransitionLayout(modifier = Modifier.fillMaxSize()) {
            // Gets the shared-transition scope as this, together with the screen state and BLE
            // launcher it may need when a device is tapped.
            SharedTransitionContent(
                this, selectedTab, exploreCreated, deviceControlTarget, appState, isDark,
                bootSuppressIds, bootMode, selectionMode, selectedIds, pageIndex,
                pendingDeviceForConnect, groupControlTarget, showSettings, showMessages, showSearch,
                showGroupSetup, showDiscover, bleScanPermLauncher, bleRuntimePermissions, context,
                enableHomeProduct3D = false
            )
        }

        // Hidden when the caller turns it off, during selection, and while a device overlay is
        // open.
        HomeBottomNavigation(
            visible = showBottomBar && !selectionMode.value && deviceControlTarget.value == null,
            selectedIndex = selectedTab.intValue,
            expanded = true
        ) { tab -> selectedTab.intValue = tab }

        // Selection bars: cancel, count and select all above; delete below.
        if (selectionMode.value) {
            // On Explore, every id from deviceGroups and groups must be selected. On Home, every
            // device must be. Example: devices a and b with {a} selected gives false, so the
            // button reads select all. An empty list also gives false.
            val allSelected = if (currentTab(selectedTab) == 1) {
                val ids = appState.deviceGroups.map { it.id }.toSet() + appState.groups.map { it.id }.toSet()
                ids.isNotEmpty() && ids.all { it in selectedIds.value }
            } else {
                appState.devices.isNotEmpty() && appState.devices.all { it.id in selectedIds.value }
            }
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).zIndex(100f)
                    .background(AppTheme.pageBg(isDark)).statusBarsPadding().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = { exitSelectionMode(selectedIds, selectionMode) }) { Text(t("cancel")) }
                Spacer(Modifier.weight(1f))
                Text("${selectedIds.value.size} ${t("selected")}", fontWeight = FontWeight.SemiBold, color = AppTheme.textPrimary(isDark))
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { selectAllToggle(allSelected, appState, selectedIds, selectionMode, selectedTab) }) {
                    Text(if (allSelected) t("deselect_all") else t("select_all"))
                }
            }
            Box(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).zIndex(100f)
                    .background(AppTheme.pageBg(isDark)).navigationBarsPadding().padding(8.dp),
                contentAlignment = Alignment.Center
            ) {
                // Disabled while nothing is selected.
                TextButton(
                    onClick = { deleteSelected(appState, selectedIds, scope, selectionMode) },
                    enabled = selectedIds.value.isNotEmpty()
                ) { Text(t("delete"), color = softRed) }
            }
        }

        // Push banner for a new message; a tap opens it in the messages sheet.
        appState.bannerMessage?.let { banner ->
            Box(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 8.dp).zIndex(50f)) {
                // Sets pendingMessageId before opening the sheet, so MessagesSheet can jump to
                // that message; the banner is cleared at the same time.
                BannerSectionContent(
                    onShowMessages = {
                        appState.pendingMessageId = banner.id
                        appState.bannerMessage = null
                        showMessages.value = true
                    },
                    bannerMessage = banner,
                    lang = appState.language,
                    isEn = appState.isEnglish
                )
            }
        }
    }

    // The trailing lambda switches to login and closes settings first, so only one sheet is up.
    if (showSettings.value) {
        SettingsSheet(
            appState = appState,
            darkTheme = isDark,
            language = appState.language,
            onDismiss = { showSettings.value = false }
        ) {
            showSettings.value = false
            showLogin.value = true
        }
    }
    // Login (another account) and register from settings, as sheets over the host.
    if (showLogin.value) {
        AppModalBottomSheet(
            onDismissRequest = { showLogin.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            showDragHandle = false,
            isDarkTheme = isDark
        ) {
            // The screen height in dp is read from the current configuration on each composition
            // of the sheet.
            MainScreenBottomSheetContent(LocalConfiguration.current.screenHeightDp, appState, isDark, showLogin, showRegister)
        }
    }
    if (showRegister.value) {
        AppModalBottomSheet(
            onDismissRequest = { showRegister.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            showDragHandle = false,
            isDarkTheme = isDark
        ) {
            RegisterScreen(appState, isDark, onSuccess = { showRegister.value = false }, onBack = { showRegister.value = false })
        }
    }
    // The also block reads pendingMessageId and clears it during the same composition, so the id
    // is passed once. Later recompositions pass null.
    if (showMessages.value) {
        MessagesSheet(
            appState = appState,
            darkTheme = isDark,
            onDismiss = { showMessages.value = false },
            pendingMessageId = appState.pendingMessageId.also { appState.pendingMessageId = null }
        )
    }
    // Dismissing clears only connectingTarget; deviceControlTarget stays, so the device overlay
    // remains under the sheet.
    connectingTarget.value?.let { device ->
        AppModalBottomSheet(
            onDismissRequest = { connectingTarget.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            showDragHandle = false,
            isDarkTheme = isDark
        ) {
            // Gets the connectingTarget and deviceControlTarget holders, so it can close itself
            // and set the device to control.
            ConnectingSheetContent(appState, device, connectingTarget, bootMode, deviceControlTarget)
        }
    }
    if (showSearch.value) {
        SearchScreen(appState, isDark, onDismiss = { showSearch.value = false }, onDeviceConnected = { showSearch.value = false })
    }
    if (showDiscover.value) {
        AppModalBottomSheet(
            onDismissRequest = { showDiscover.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            isDarkTheme = isDark
        ) {
            DiscoverScreen(appState, isDark, isActive = true)
        }
    }
    if (showGroupSetup.value) {
        GroupSetupScreen(appState, isDark, onDismiss = { showGroupSetup.value = false })
    }
    val group = groupControlTarget.value
    // The sheet needs both the group and the list flag; dismissing clears both.
    if (group != null && showGroupDeviceList.value) {
        AppModalBottomSheet(
            onDismissRequest = { showGroupDeviceList.value = false; groupControlTarget.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            isDarkTheme = isDark
        ) {
            GroupDeviceSheetContent(appState, isDark, group, groupDeviceSerials, showGroupDeviceList)
        }
    }
    // Finishing sets whatsNewFinished, which restarts the update step keyed on it above.
    if (showWhatsNew.value) {
        WhatsNewSheet(appState = appState, isDark = isDark) {
            showWhatsNew.value = false
            whatsNewFinished.value = true
        }
    }
    // Both the update and dismiss paths call whatsNewDidDismiss, so popups scheduled through
    // PopupGate, such as the rating dialog, can follow.
    if (showAppUpdate.value) {
        AppUpdatePrompt(
            dark = isDark,
            message = stringResource(R.string.app_update_message_body),
            onUpdate = {
                appState.openAppUpdate(context)
                showAppUpdate.value = false
                PopupGate.whatsNewDidDismiss()
            },
            onDismiss = {
                showAppUpdate.value = false
                PopupGate.whatsNewDidDismiss()
            }
        )
    }
    if (showAutoRatePopup.value) {
        Dialog(
            onDismissRequest = { showAutoRatePopup.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // remember(appState) calls AutoRatePopup once for each appState. The returned lambda
            // is invoked on every composition of the dialog.
            remember(appState) { AutoRatePopup(showAutoRatePopup, appState) }()
        }
    }
}
