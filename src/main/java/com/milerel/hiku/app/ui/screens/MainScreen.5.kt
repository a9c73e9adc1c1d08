/*
 * Drives the main screen's runtime-permission flow and its multi-select delete, working only
 * through Compose state holders passed in by the caller. The permission path starts in
 * onPermissionsRequested, which requests the BLE runtime permissions. onLocationPermissionResult
 * then either asks again or hands off to finishBleLocPermFlow, which may ask for notifications and
 * then connects every known device through BleService. The selection path uses selectAllToggle to
 * fill or clear the selected-id set for the current tab. deleteSelected then removes the matching
 * devices, device groups and groups, closes their BLE sessions, saves the AppState and syncs it.
 */
package com.milerel.hiku.app.ui.screens

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.GroupModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ble.DeviceSession
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.sync.SyncService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Log tag for the message written once BleService is started after permissions are granted.
 */
private val permTag = "HikuPerm"

/**
 * Returns true only when every entry is currently granted; an empty array yields true because
 * all() holds vacuously.
 */
internal fun hasAllBleRuntimePermissions(permissions: Array<String>, context: Context): Boolean {
    return permissions.all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Each one-line accessor below just reads or writes the value of the holder passed in; writes go
 * through Compose state, so composables reading that holder recompose.
 */
internal fun intState56(state: MutableIntState): Int = state.intValue

internal fun flag59(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag59(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag62(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag62(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag65(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag65(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag68(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag68(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag71(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag71(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag74(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag74(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag77(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag77(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag80(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag80(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag83(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag83(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag86(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag86(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag89(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag89(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun flag92(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag92(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun flag95(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag95(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag98(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag98(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag101(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag101(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun triedLocationPerm(state: MutableState<Boolean>): Boolean = state.value
internal fun setTriedLocationPerm(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun permissionRequestInFlight(state: MutableState<Boolean>): Boolean = state.value
internal fun setPermissionRequestInFlight(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun permissionsDialogVisible(state: MutableState<Boolean>): Boolean = state.value
internal fun setPermissionsDialogVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Requests notification permission only on API 33 (TIRAMISU) or newer and only while it is not
 * granted; on older versions it does nothing.
 */
internal fun maybeRequestNotificationPermission(
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
    ) {
        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Runs as one coroutine: it waits 1500 ms, may request notifications, then waits another 500 ms,
 * so BLE connection starts about 2 s after the call at the earliest.
 */
private fun finishBleLocPermFlow(
    scope: CoroutineScope,
    context: Context,
    state: AppState,
    showPermissionsDialog: MutableState<Boolean>,
    permissions: Array<String>,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    scope.launch {
        kotlinx.coroutines.delay(1500)
        // The notification request is made before the BLE permission re-check, so it is launched
        // even if the BLE permissions turn out to be missing.
        maybeRequestNotificationPermission(context, notificationLauncher)
        kotlinx.coroutines.delay(500)
        // Permissions are checked again after the delays, so connectAll runs only if all BLE
        // runtime permissions are still granted at that moment; otherwise the coroutine ends
        // without logging.
        if (!hasAllBleRuntimePermissions(permissions, context)) return@launch
        // With an empty device list nothing is connected and nothing is logged.
        if (state.devices.isNotEmpty()) {
            BleService.connectAll(context, state.devices)
            android.util.Log.d(permTag, "BleService started after permissions")
        }
    }
}

// Result of the single location permission request: asks for the remaining BLE runtime
// permissions if any are missing, otherwise finishes the permission flow.
internal fun onLocationPermissionResult(
    scope: CoroutineScope,
    allBleRuntime: Array<String>,
    context: Context,
    permissionRequestInFlight: MutableState<Boolean>,
    triedLocationPerm: MutableState<Boolean>,
    locationLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    state: AppState,
    showPermissionsDialog: MutableState<Boolean>,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    @Suppress("UNUSED_PARAMETER") granted: Boolean,
) {
    // The granted flag is ignored; the decision rests on re-checking the whole array. For example,
    // if location was granted but a scan permission is still denied, the full array is requested
    // again.
    if (!hasAllBleRuntimePermissions(allBleRuntime, context)) {
        // The in-flight flag is cleared and triedLocationPerm is set before the relaunch, which is
        // queued 400 ms later on the given scope.
        setPermissionRequestInFlight(permissionRequestInFlight, false)
        setTriedLocationPerm(triedLocationPerm, true)
        scope.launch {
            kotlinx.coroutines.delay(400)
            locationLauncher.launch(allBleRuntime)
        }
    } else {
        finishBleLocPermFlow(
            scope,
            context,
            state,
            showPermissionsDialog,
            allBleRuntime,
            notificationLauncher,
        )
    }
}

private fun device121(state: MutableState<DeviceModel?>): DeviceModel? = state.value

private fun device124(state: MutableState<DeviceModel?>): DeviceModel? = state.value

internal fun device138(state: MutableState<DeviceModel?>): DeviceModel? = state.value

internal fun flag141(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag141(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun idSet144(state: MutableState<Set<String>>): Set<String> = state.value

internal fun selectionMode(state: MutableState<Boolean>): Boolean = state.value
internal fun setSelectionMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun selectedIds(state: MutableState<Set<String>>): Set<String> = state.value
internal fun setSelectedIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

internal fun currentTab(state: MutableIntState): Int = state.intValue

private fun deviceGroup156(state: MutableState<ApiService.DeviceGroup?>): ApiService.DeviceGroup? = state.value

private fun flag159(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag159(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun selectAllToggle(
    allSelected: Boolean,
    state: AppState,
    selectedIdsState: MutableState<Set<String>>,
    selectionModeState: MutableState<Boolean>,
    tabState: MutableIntState,
) {
    // When everything is already selected, the selection is cleared and selection mode is turned
    // off; the fill branches below leave selection mode unchanged.
    if (allSelected) {
        setSelectedIds(selectedIdsState, emptySet())
        setSelectionMode(selectionModeState, false)
        return
    }
    // Tab 1 selects device groups and groups, every other tab selects devices.
    if (currentTab(tabState) == 1) {
        // Ids from both lists are merged into one set, so a device group and a group that share an
        // id end up as a single entry.
        val deviceGroupIds = state.deviceGroups.map { it.id }.toSet()
        val groupIds = state.groups.map { it.id }.toSet()
        setSelectedIds(selectedIdsState, deviceGroupIds + groupIds)
        return
    }
    // Replaces any earlier selection with every device id, not just adding to it.
    setSelectedIds(selectedIdsState, state.devices.map { it.id }.toSet())
}

/**
 * Removes everything in the selection, whatever the tab. Each selected id is matched against
 * devices, device groups and groups, and ids that match none of them are ignored.
 */
internal fun deleteSelected(
    state: AppState,
    selectedIdsState: MutableState<Set<String>>,
    scope: CoroutineScope,
    selectionModeState: MutableState<Boolean>,
) {
    // Only ids that belong to a current device are kept, so group ids in the selection do not
    // reach the device deletion below.
    val deviceIds = selectedIds(selectedIdsState)
        .filter { id -> state.devices.any { it.id == id } }
        .toSet()
    if (deviceIds.isNotEmpty()) {
        // The removed devices are captured before removeAll, so their serial numbers and BLE UUIDs
        // are still available afterwards.
        val removedDevices = state.devices.filter { deviceIds.contains(it.id) }
        state.devices.removeAll { d -> deviceIds.contains(d.id) }
        for (device in removedDevices) {
            // Falls back to the device id when the serial number is null or blank; for example, a
            // serial of "  " sends the id instead.
            val serialNumber = device.serialNumber?.takeIf { !it.isBlank() } ?: device.id
            // Each server delete runs in its own coroutine, and runCatching swallows any failure,
            // so the local removal stands even if the request fails.
            scope.launch {
                runCatching { ApiService.deleteDevice(serialNumber) }
            }
            val bleUuid = device.bleUuid.takeIf { !it.isBlank() }
            if (bleUuid != null) {
                // An open GATT connection is disconnected and then closed. The session entry is
                // removed whenever the device has a non-blank UUID, even if no session was stored.
                val session: DeviceSession? = BleService.sessions[bleUuid]
                if (session != null) {
                    val gatt: BluetoothGatt? = session.gatt
                    if (gatt != null) {
                        gatt.disconnect()
                        gatt.close()
                    }
                }
                BleService.sessions.remove(bleUuid)
            }
        }
        // Saving and pushing to SyncService happen here only when at least one device was removed.
        state.save()
        SyncService.pushDevices(state)
    }

    val deviceGroupIds = selectedIds(selectedIdsState)
        .filter { id -> state.deviceGroups.any { it.id == id } }
    // Device groups are removed one at a time through state.removeGroup rather than by filtering
    // the list directly.
    for (id in deviceGroupIds) {
        state.removeGroup(id)
    }

    val groupIds = selectedIds(selectedIdsState)
        .filter { id -> state.groups.any { it.id == id } }
        .toSet()
    if (groupIds.isNotEmpty()) {
        // Plain groups are removed straight from state.groups in one pass.
        state.groups.removeAll { g: GroupModel -> groupIds.contains(g.id) }
    }
    // Selection is cleared and selection mode is turned off on every call. The final save also
    // runs when nothing matched, so a device deletion saves twice.
    setSelectedIds(selectedIdsState, emptySet())
    setSelectionMode(selectionModeState, false)
    state.save()
}

internal fun stringList191(state: MutableState<List<String>>): List<String> = state.value

private fun flag194(state: MutableState<Boolean>): Boolean = state.value
internal fun setFlag194(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Hides the dialog and records permissions_dialog_shown in preferences; apply() writes the change
 * asynchronously.
 */
private fun dismissPermissionsDialog(prefs: SharedPreferences, state: MutableState<Boolean>) {
    setPermissionsDialogVisible(state, false)
    prefs.edit().putBoolean("permissions_dialog_shown", true).apply()
}

private fun onPermissionsRequested(
    markShown: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    blePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    allBleRuntime: Array<String>,
    permissionRequestInFlight: MutableState<Boolean>,
    triedLocationPerm: MutableState<Boolean>,
    permRequestStarted: MutableState<Boolean>
) {
    // markShown runs synchronously before the coroutine, so the dialog is marked shown even if the
    // permissions are already granted.
    markShown()
    scope.launch {
        // permRequestStarted is set before the check, so it becomes true even when no request is
        // made.
        permRequestStarted.value = true
        if (hasAllBleRuntimePermissions(allBleRuntime, context)) {
            // If everything is already granted, the in-flight flag is cleared and no launcher is
            // started.
            permissionRequestInFlight.value = false
            return@launch
        }
        permissionRequestInFlight.value = true
        // triedLocationPerm is reset together with raising the in-flight flag, so the following
        // permission result starts from a fresh state.
        triedLocationPerm.value = false
        blePermissionLauncher.launch(allBleRuntime)
    }
}

@Composable
private fun PlaceholderScreen(title: String) {
    // Fills the available space and centres the title text using the theme's titleMedium style.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
