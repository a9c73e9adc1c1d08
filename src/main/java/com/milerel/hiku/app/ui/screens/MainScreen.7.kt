package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.launch

// Swipe handler for a device row in the group device sheet: an end-to-start swipe removes the
// device at the given index, publishes the new list and launches the group update.
internal fun groupDeviceSwipeToDismiss(
    dismissList: List<String>,
    setDismissList: (List<String>) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    originalIndex: Int,
    groupId: String,
    primaryMac: String,
    dismissValue: androidx.compose.material3.SwipeToDismissBoxValue
): Boolean {
    return if (dismissValue == androidx.compose.material3.SwipeToDismissBoxValue.EndToStart) {
        // Removes from a copy, leaving dismissList untouched; an out-of-range originalIndex throws
        // before anything is published or saved.
        val newOrder = dismissList.toMutableList().apply {
            removeAt(originalIndex)
        }
        setDismissList(newOrder)
        // A refused update puts the row back.
        scope.launch { if (!groupDeviceSwipeSave(groupId, primaryMac, newOrder)) setDismissList(dismissList) }
        // Only end-to-start confirms the dismiss; other directions return false.
        true
    } else false
}

// Saves the group's remaining devices on the server; false when the server refused them. A
// cancellation (the sheet closing mid-request) is passed on, so the list is left as it is.
internal suspend fun groupDeviceSwipeSave(groupId: String, groupName: String, serials: List<String>): Boolean =
    try {
        ApiService.syncGroup(groupId, groupName, serials); true
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }
