/*
 * Builds the music page of the control pager and the helpers that send, save and sync its per-card
 * effect settings. Every setting is held in its own list, kept per device, where index i belongs
 * to musicEffects[i]; currentIndex picks the shown card and inputMode picks microphone or track.
 * Launched effects react to tab visibility, reload requests, input changes and global brightness,
 * and dispose callbacks run when the device changes or the page leaves. A user change usually goes
 * through three steps in order: the mode is sent over BLE through sendBLE, persist writes every
 * card to the device's saved params, and syncMode queues the card for the cloud. At most one
 * delayed BLE send is kept, in pendingModeSend, and a newer send cancels it.
 */
package com.milerel.hiku.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.audio.MusicService
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.EffectMeta
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.musicEffects
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.primary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A music sub-mode of the effect strip is named by its index in musicEffects. */
internal typealias MusicSubMode = Int

/**
 * Page 1 of the control pager: music effect cards, the input choice (microphone or track), the
 * player bar and the library sheet. A supplied musicService is shared; without one the page makes
 * its own and tears it down when it leaves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicContentScreen(
    appState: AppState,
    selectedDeviceId: String,
    isDark: Boolean,
    safeAreaPadding: Dp,
    tabVisible: Boolean,
    musicTabActivated: Int,
    globalBrightness: Double,
    forceReloadVersion: Int,
    musicService: MusicService? = null,
) {
    // The context serves both the locally created MusicService and the microphone permission
    // check.
    val context = LocalContext.current
    // remember has no key here, so a locally made service survives recompositions and device
    // switches; a supplied service is used as it is.
    val actualMusicService = musicService ?: remember { MusicService(context) }
    // Keyed on Unit, so its dispose callback runs once, when the page leaves composition, and not
    // on a device switch.
    DisposableEffect(Unit) { MusicContentScreenTeardownOnDispose(musicService, actualMusicService) }
    val deviceId = selectedDeviceId
    // Null when appState holds no device with this id; readiness checks then fall back on the id
    // alone (see isReadyForThisDevice).
    val targetDevice: DeviceModel? = appState.devices.firstOrNull { it.id == deviceId }
    val isOnScreen = tabVisible
    val cardCount = musicEffects.size

    // Every card's params start from what was saved for this device.
    val params = remember(deviceId) { loadDeviceParams(deviceId) }
    // A card whose effect id has no saved entry starts from a default ModeParams.
    val saved = remember(deviceId) { List(cardCount) { params.musicModes[musicEffects[it].id] ?: ModeParams() } }
    // Each setting is its own snapshot list remembered under deviceId, so a device switch rebuilds
    // every list from that device's saved params.
    val brightnessValues = remember(deviceId) { saved.map { it.brightness }.toMutableStateList() }
    val speedValues = remember(deviceId) { saved.map { it.speed }.toMutableStateList() }
    val ratioValues = remember(deviceId) { saved.map { it.ratio }.toMutableStateList() }
    val directionValues = remember(deviceId) { saved.map { it.direction }.toMutableStateList() }
    val colorIndexValues = remember(deviceId) { saved.map { it.selectedColorIndex }.toMutableStateList() }
    // Each card's hex list is copied into a new MutableList, so edits here do not change the
    // loaded params object.
    val colorHexesValues = remember(deviceId) { saved.map { it.colorHexes.toMutableList() }.toMutableStateList() }
    val colorGroupValues = remember(deviceId) { saved.map { it.colorGroup }.toMutableStateList() }
    // This is a plain Array and not snapshot state, so changing it never triggers recomposition.
    val disabledColorIndicesValues = remember(deviceId) { Array(cardCount) { saved[it].disabledColorIndices.toMutableList() } }
    // indexOfFirst gives -1 when lastMusicId matches no effect, and coerceAtLeast(0) turns that
    // into the first card; a saved id matching the third effect gives 2.
    val currentIndex = remember(deviceId) { mutableIntStateOf(musicEffects.indexOfFirst { it.id == params.lastMusicId }.coerceAtLeast(0)) }
    // 0 is the microphone and 1 a library track, as used by the input buttons below.
    val inputMode = remember(deviceId) { mutableIntStateOf(params.lastMusicInputMode) }

    // Jobs launched in this scope are cancelled when the page leaves composition.
    val modeSendScope = rememberCoroutineScope()
    // Holds the one delayed send that sendBLE may start; it is not keyed by deviceId.
    val pendingModeSend = remember { mutableStateOf<Job?>(null) }
    // Builds one BLE command from card idx. Brightness 0 to 100 is scaled to 0 to 255, so 50 gives
    // 127.5, truncated to 127. The selected hex is split into bytes, so 0x1AADDC gives 26, 173 and
    // 220. When selectedColorIndex lies past the card's hex list, 0xFF0000 is sent.
    val doSend: (Int) -> Unit = { idx ->
        val hex = colorHexesValues[idx].getOrElse(colorIndexValues[idx]) { 0xFF0000 }
        BleService.sendCommand(
            musicEffects[idx].id, speedValues[idx].toInt(), (brightnessValues[idx] * 255.0 / 100.0).toInt().coerceIn(0, 255),
            ratioValues[idx].toInt(), (hex shr 16) and 0xFF, (hex shr 8) and 0xFF, hex and 0xFF, directionValues[idx],
            colorGroupValues[idx], deviceId
        )
    }
    // A coroutine launched earlier reads this state and so calls the doSend from the latest
    // composition, not the one it captured.
    val latestModeSend = rememberUpdatedState(doSend)

    // Checked once, at first composition; after that only the launcher result below changes it.
    val hasAudioPerm = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The result of a permission request updates hasAudioPerm, which is a key of the sync effect,
    // so that effect reruns with the new grant.
    val audioPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasAudioPerm.value = granted
    }
    val wasPlayingOnLeave = remember { mutableStateOf(false) }
    val showMusicLibrary = remember { mutableStateOf(false) }
    val showColorPicker = remember { mutableStateOf(false) }
    val globalBrightnessApplied = remember { mutableStateOf(false) }
    // Read again on each recomposition; as a key of the sync effect below, a change restarts that
    // effect.
    val playlistActive = BleService.isPlaylistPlaybackActive(deviceId)

    // Tells the shared app state whether the music tab is shown.
    LaunchedEffect(isOnScreen) { appState.isOnMusicTab = isOnScreen }
    // Any change of these keys cancels the running sync and starts it again with the current
    // values.
    LaunchedEffect(isOnScreen, playlistActive, musicTabActivated, forceReloadVersion, inputMode.intValue, hasAudioPerm.value) {
        runMusicContentScreenSync(
            isOnScreen, playlistActive, actualMusicService, musicTabActivated, forceReloadVersion, deviceId, context,
            appState, hasAudioPerm.value, audioPermLauncher, targetDevice, inputMode, wasPlayingOnLeave
        )
    }
    // Runs again when the page comes on screen or the device changes, and receives the live lists
    // and currentIndex.
    LaunchedEffect(isOnScreen, deviceId) {
        initialSync(isOnScreen, deviceId, brightnessValues, speedValues, ratioValues, directionValues, colorHexesValues, colorIndexValues, currentIndex)
    }
    // A change in musicTabActivated or in visibility may resend the current card's mode.
    LaunchedEffect(musicTabActivated, isOnScreen) {
        sendModeIfActivated(musicTabActivated, isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend, targetDevice, deviceId, latestModeSend)
    }
    // MusicContentReloadEffect returns a function, which is called right away, once per
    // forceReloadVersion.
    LaunchedEffect(forceReloadVersion) {
        MusicContentReloadEffect(forceReloadVersion, isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend, targetDevice, deviceId, latestModeSend)()
    }
    LaunchedEffect(inputMode.intValue) { MusicInputModeEffect(appState, inputMode)() }
    // The effect runs again whenever shouldStopMic changes value, in either direction.
    LaunchedEffect(appState.shouldStopMic) { stopMicIfRequested(appState, actualMusicService, inputMode) }
    // Receives every live list, currentIndex and inputMode, so that the current state can be saved
    // when the app asks for it.
    LaunchedEffect(appState.shouldPersistParams) {
        persistIfRequested(appState, deviceId, cardCount, brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorHexesValues, colorGroupValues, disabledColorIndicesValues, currentIndex, inputMode)
    }
    // Receives the full card state, so a change of global brightness can be sent and saved.
    LaunchedEffect(globalBrightness) {
        musicContentScreenBrightness(globalBrightness, brightnessValues, isOnScreen, deviceId, globalBrightnessApplied, currentIndex, modeSendScope, doSend, pendingModeSend, targetDevice, latestModeSend, cardCount, speedValues, ratioValues, directionValues, colorIndexValues, colorHexesValues, colorGroupValues, disabledColorIndicesValues, inputMode)
    }
    // The dispose result is built from the values of the composition that started this effect, so
    // on a device switch it still refers to the previous device's id and lists.
    DisposableEffect(deviceId) {
        MusicContentScreenPersistOnDispose(deviceId, cardCount, brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorHexesValues, colorGroupValues, disabledColorIndicesValues, currentIndex, inputMode)
    }
    // Runs on leaving composition, so a delayed send does not outlive the page.
    DisposableEffect(Unit) { MusicContentScreenCancelPendingOnDispose(pendingModeSend) }

    // currentIndex is set first because persist reads it to store lastMusicId; the order is send,
    // then save, then sync.
    val onSelectCard: (Int) -> Unit = { idx ->
        currentIndex.intValue = idx
        sendBLE(isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend, targetDevice, deviceId, latestModeSend, idx)
        persist(deviceId, cardCount, brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorHexesValues, colorGroupValues, disabledColorIndicesValues, currentIndex, inputMode)
        syncMode(deviceId, brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorHexesValues, idx)
    }
    val textColor = if (isDark) Color.White else Color.Black
    val screenHeightDp = LocalConfiguration.current.screenHeightDp

    Column(
        modifier = Modifier.fillMaxSize().padding(top = safeAreaPadding, start = 16.dp, end = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Scroll state of the sub-mode strip, driven by the two effects below.
        val listState = rememberLazyListState()
        // Lets the reveal scroll tell a fresh return to the screen apart from later
        // recompositions.
        val prevOnScreen = remember { mutableStateOf(false) }
        LaunchedEffect(isOnScreen) { MusicSubModeStripRevealScroll(isOnScreen, listState, cardCount, currentIndex.intValue, prevOnScreen) }
        // Each change of the selected card runs the scroll-to-selected step again.
        LaunchedEffect(currentIndex.intValue) { MusicSubModeStripScrollToSelected(listState, currentIndex.intValue) }
        // The strip shows one item per card, holding the card's index.
        val stripItems = remember { List(cardCount) { it } }
        LazyRow(state = listState, modifier = Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(stripItems.size) { i ->
                MusicSubModeStripItem(i, stripItems, currentIndex.intValue, 120f, isDark, onSelectCard)
            }
        }

        // The current card: a horizontal swipe switches effects, a tap on a colour edits it.
        val cardWidthPx = remember { mutableFloatStateOf(1f) }
        val dragOffset = remember { mutableFloatStateOf(0f) }
        // Gets every list, so a swipe can switch, send and save cards. The pointerInput below
        // restarts only when deviceId, isOnScreen or targetDevice change.
        val dragHandler = MusicCardDragHandler(
            cardCount, cardWidthPx, dragOffset, currentIndex, isOnScreen, modeSendScope, doSend, pendingModeSend,
            targetDevice, deviceId, latestModeSend, brightnessValues, speedValues, ratioValues, directionValues,
            colorIndexValues, colorHexesValues, colorGroupValues, disabledColorIndicesValues, inputMode
        )
        // Read again on each recomposition, so the card follows currentIndex.
        val effect = musicEffects[currentIndex.intValue]
        // onSizeChanged stores the card's measured width in pixels for the drag handler; until the
        // first measure it stays at 1.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(AppTheme.glassBtn(isDark))
                .onSizeChanged { cardWidthPx.floatValue = it.width.toFloat() }
                .pointerInput(deviceId, isOnScreen, targetDevice) { dragHandler(this) }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(effect.localizedName, color = textColor, fontSize = 20.sp)
            Text(effect.localizedSub, color = textColor.copy(alpha = 0.5f), fontSize = 13.sp)
            // Colour circles are shown only for effects whose colour type is SINGLE.
            if (effect.colorType == EffectColorType.SINGLE) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // One circle per hex of the current card; the selected one is drawn larger.
                    colorHexesValues[currentIndex.intValue].forEachIndexed { i, hex ->
                        val selected = i == colorIndexValues[currentIndex.intValue]
                        // OR-ing in 0xFF000000 gives the 24-bit hex full alpha, so 0x1AADDC
                        // becomes 0xFF1AADDC.
                        Box(
                            Modifier.size(if (selected) 34.dp else 28.dp).clip(CircleShape)
                                .background(Color(0xFF000000 or hex.toLong()))
                                .clickable {
                                    // A tap on the already selected colour opens the picker; a tap
                                    // on any other colour selects it.
                                    if (selected) showColorPicker.value = true
                                    else {
                                        colorIndexValues[currentIndex.intValue] = i
                                        // Calling it with the unchanged index sends, saves and
                                        // syncs the new colour choice.
                                        onSelectCard(currentIndex.intValue)
                                    }
                                }
                        )
                    }
                }
            }
        }

        // Input choice: 0 is the microphone, 1 a track of the library.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index from forEachIndexed is the input mode, so the order of the labels fixes 0
            // as microphone and 1 as music.
            listOf(t("microphone"), t("music")).forEachIndexed { mode, label ->
                Text(
                    label,
                    color = if (inputMode.intValue == mode) Color.White else textColor,
                    fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(if (inputMode.intValue == mode) primary else AppTheme.glassBtn(isDark))
                        .clickable {
                            // A tap on the active mode does nothing.
                            if (inputMode.intValue != mode) {
                                // Going to a track stops only the microphone; going back to the
                                // microphone calls forceStop on the service before the switch.
                                if (mode == 1) actualMusicService.stopMic() else actualMusicService.forceStop()
                                inputMode.intValue = mode
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }

        // The player bar is shown only while the input is a library track.
        AnimatedVisibility(visible = inputMode.intValue == 1) {
            with(
                MusicPlayerBarContent(
                    appState, actualMusicService, isDark, context, currentIndex, pendingModeSend, targetDevice, deviceId,
                    isOnScreen, modeSendScope, latestModeSend, doSend, screenHeightDp.toFloat(), showMusicLibrary
                )
            ) { Content() }
        }
    }

    // Dismissing the sheet clears the flag, which removes it from composition.
    if (showMusicLibrary.value) {
        ModalBottomSheet(onDismissRequest = { showMusicLibrary.value = false }) {
            MusicContentSheetContent(
                screenHeightDp, actualMusicService, appState, context, isDark, currentIndex, pendingModeSend, targetDevice,
                deviceId, isOnScreen, modeSendScope, latestModeSend, doSend, showMusicLibrary
            )(this)
        }
    }

    // State remembered inside this block leaves composition when the picker closes, so opening it
    // again starts from the card's current values.
    if (showColorPicker.value) {
        // The card is fixed when the picker opens; a later change of currentIndex changes what is
        // recomposed here.
        val cardIdx = currentIndex.intValue
        val effect = musicEffects[cardIdx]
        val editingColorIndex = remember { mutableIntStateOf(colorIndexValues[cardIdx]) }
        val editingPresetColorIdx = remember { mutableIntStateOf(0) }
        // Same fallback to 0xFF0000 as doSend, for an index past the card's hex list.
        val hex = colorHexesValues[cardIdx].getOrElse(editingColorIndex.intValue) { 0xFF0000 }
        // Starts with one RGB triple, split from the colour being edited.
        val editingPresetRgbs = remember { mutableListOf(Triple((hex shr 16) and 0xFF, (hex shr 8) and 0xFF, hex and 0xFF)).toMutableStateList() }
        // saveColors fills this map, keyed by effect id and slot.
        val cachedSlotColors = remember { mutableStateMapOf<String, List<Triple<Int, Int, Int>>>() }
        ModalBottomSheet(onDismissRequest = { showColorPicker.value = false }) {
            // The states remembered inline in this call are created inside the sheet, so they too
            // last only while the picker is shown.
            MusicPresetColorPickerHost(
                editingPresetRgbs, false, editingPresetRgbs.toList(), appState, disabledColorIndicesValues, cardIdx, currentIndex,
                pendingModeSend, targetDevice, deviceId, isOnScreen, modeSendScope, latestModeSend, doSend, cardCount,
                brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorHexesValues, colorGroupValues,
                cachedSlotColors, effect, 0, effect.colorType.colorCount, editingPresetColorIdx, remember { mutableStateOf(true) },
                inputMode, editingColorIndex, remember { mutableIntStateOf(0) }, showColorPicker
            )(this)
        }
    }
}

/** With a device model its own readiness counts, otherwise the id's. */
internal fun isReadyForThisDevice(targetDevice: DeviceModel?, deviceId: String): Boolean =
    if (targetDevice != null) BleService.isDeviceReady(targetDevice) else BleService.isDeviceReady(deviceId)

/**
 * Sends card idx now when the device is ready, else retries through sendBle; a newer send cancels
 * a pending one. Nothing is sent off screen or while a playlist plays.
 */
internal fun sendBLE(
    isOnScreen: Boolean,
    modeSendScope: CoroutineScope,
    doSend: (Int) -> Unit,
    currentIndex: MutableIntState,
    pendingModeSend: MutableState<Job?>,
    targetDevice: DeviceModel?,
    deviceId: String?,
    latestModeSend: State<(Int) -> Unit>,
    idx: Int = currentIndex.intValue
) {
    // When this guard returns, an earlier pending send is left as it is.
    if (!isOnScreen || deviceId == null || BleService.isPlaylistPlaybackActive(deviceId)) return
    // Any older delayed send is cancelled first, so at most one is pending afterwards.
    pendingModeSend.value?.cancel()
    pendingModeSend.value = null
    // A ready device gets the command at once, on the caller's thread; otherwise the launched job
    // is kept so that a later call can cancel it.
    if (isReadyForThisDevice(targetDevice, deviceId)) doSend(idx)
    else pendingModeSend.value = modeSendScope.launch { sendBle(deviceId, idx, targetDevice, latestModeSend) }
}

/** Saves every card's params, the current card and the input mode for deviceId. */
internal fun persist(
    deviceId: String,
    cardCount: Int,
    brightnessValues: List<Double>,
    speedValues: List<Double>,
    ratioValues: List<Double>,
    directionValues: List<Int>,
    colorIndexValues: List<Int>,
    colorHexesValues: List<List<Int>>,
    colorGroupValues: List<Int>,
    disabledColorIndicesValues: Array<out List<Int>>,
    currentIndex: MutableIntState,
    inputMode: MutableIntState
) {
    // Params are loaded fresh and only music fields are overwritten, so data written elsewhere,
    // such as the preset colours from saveColors, is kept.
    val params = loadDeviceParams(deviceId)
    for (i in 0 until cardCount) {
        // getOrPut makes an entry for a card that was never saved.
        val p = params.musicModes.getOrPut(musicEffects[i].id) { ModeParams() }
        p.brightness = brightnessValues[i]; p.speed = speedValues[i]; p.ratio = ratioValues[i]
        p.direction = directionValues[i]; p.selectedColorIndex = colorIndexValues[i]
        p.colorHexes = colorHexesValues[i].toMutableList(); p.colorGroup = colorGroupValues[i]
        // A card with no entry in the disabled array is saved with an empty list.
        p.disabledColorIndices = disabledColorIndicesValues.getOrNull(i)?.toMutableList() ?: mutableListOf()
    }
    // An out-of-range currentIndex keeps the previously saved lastMusicId.
    params.lastMusicId = musicEffects.getOrNull(currentIndex.intValue)?.id ?: params.lastMusicId
    params.lastMusicInputMode = inputMode.intValue
    saveDeviceParams(deviceId, params)
}

/**
 * Takes star-projected lists and passes them on to persist under the element types it expects;
 * casts of generic types are not checked at run time.
 */
@Suppress("UNCHECKED_CAST")
internal fun persistMusicContentScreenSettings(
    deviceId: String,
    cardCount: Int,
    brightnessValues: List<*>,
    speedValues: List<*>,
    ratioValues: List<*>,
    directionValues: List<*>,
    colorIndexValues: List<*>,
    colorHexesValues: List<*>,
    colorGroupValues: List<*>,
    disabledColorIndicesValues: Array<out List<*>>,
    currentIndexDelegate: MutableIntState,
    inputModeDelegate: MutableIntState,
) = persist(
    deviceId, cardCount, brightnessValues as List<Double>, speedValues as List<Double>, ratioValues as List<Double>,
    directionValues as List<Int>, colorIndexValues as List<Int>, colorHexesValues as List<List<Int>>,
    colorGroupValues as List<Int>, disabledColorIndicesValues as Array<out List<Int>>, currentIndexDelegate, inputModeDelegate
)

/** Queues card idx's params for the cloud sync. */
internal fun syncMode(
    deviceId: String,
    brightnessValues: List<Double>,
    speedValues: List<Double>,
    ratioValues: List<Double>,
    directionValues: List<Int>,
    colorIndexValues: List<Int>,
    colorHexesValues: List<List<Int>>,
    idx: Int
) {
    // Starts from the card's saved params, so colorGroup and disabledColorIndices are sent as
    // saved, while the other fields come from the live lists.
    val p = loadDeviceParams(deviceId).musicModes[musicEffects[idx].id] ?: ModeParams()
    // The category "music" and the card index go with the params to the scheduler.
    SyncService.scheduleSync(
        deviceId, "music", idx,
        p.copy(
            brightness = brightnessValues[idx], speed = speedValues[idx], ratio = ratioValues[idx],
            direction = directionValues[idx], selectedColorIndex = colorIndexValues[idx],
            colorHexes = colorHexesValues[idx].toMutableList()
        )
    )
}

/**
 * Keeps the picked colours: in single colour mode the edited colour becomes the card's choice, in
 * preset mode the slot's colours are stored for the effect. The mode is resent and saved.
 */
internal fun saveColors(
    colorHexesValues: SnapshotStateList<MutableList<Int>>,
    cardIdx: Int,
    deviceId: String,
    effect: EffectMeta?,
    slot: Int,
    cachedSlotColors: MutableMap<String, List<Triple<Int, Int, Int>>>,
    isSingleColorMode: MutableState<Boolean>,
    editingColorIndex: MutableIntState,
    cardCount: Int,
    brightnessValues: SnapshotStateList<Double>,
    speedValues: SnapshotStateList<Double>,
    ratioValues: SnapshotStateList<Double>,
    directionValues: SnapshotStateList<Int>,
    colorIndexValues: SnapshotStateList<Int>,
    colorGroupValues: SnapshotStateList<Int>,
    disabledColorIndicesValues: Array<MutableList<Int>>,
    currentIndex: MutableIntState,
    inputMode: MutableIntState,
    isOnScreen: Boolean,
    modeSendScope: CoroutineScope,
    doSend: (Int) -> Unit,
    pendingModeSend: MutableState<Job?>,
    targetDevice: DeviceModel?,
    latestModeSend: State<(Int) -> Unit>,
    musicPresetEditVersion: MutableIntState,
    finalRgbs: List<Triple<Int, Int, Int>>
) {
    // Single colour mode only moves the card's selection; preset mode stores the slot instead.
    if (isSingleColorMode.value) {
        // An index at or past the hex count leaves the selection unchanged, but the send and the
        // save below still happen.
        if (editingColorIndex.intValue < colorHexesValues[cardIdx].size) colorIndexValues[cardIdx] = editingColorIndex.intValue
    } else if (effect != null) {
        // Effect id 7 and slot 2 give the key "7_2".
        cachedSlotColors["${effect.id}_$slot"] = finalRgbs
        // The version is raised so that readers of it can notice the preset edit.
        musicPresetEditVersion.intValue = musicPresetEditVersion.intValue + 1
        val params = loadDeviceParams(deviceId)
        // An effect with no stored presets gets five empty slots, under its id as a string.
        val slots = params.effectPresetColors.getOrPut(effect.id.toString()) { MutableList(5) { mutableListOf() } }
        // Pads up to slot: with five slots, slot 6 adds slots 5 and 6, giving seven.
        while (slots.size <= slot) slots.add(mutableListOf())
        slots[slot] = finalRgbs.toMutableList()
        // Saved before persist runs; persist reloads the params, so this preset write is kept.
        saveDeviceParams(deviceId, params)
    }
    // Sends cardIdx, which can differ from currentIndex if the selection changed while the picker
    // was open.
    sendBLE(isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend, targetDevice, deviceId, latestModeSend, cardIdx)
    persist(deviceId, cardCount, brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorHexesValues, colorGroupValues, disabledColorIndicesValues, currentIndex, inputMode)
}
