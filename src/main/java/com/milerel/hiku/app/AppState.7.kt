package com.milerel.hiku.app

import android.app.Application
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shared app-level state.
 */
class AppState(application: Application) : AndroidViewModel(application) {

    companion object {
        @JvmStatic
        lateinit var instance: AppState
    }

    /** Message / notification history */
    lateinit var messages: SnapshotStateList<MessageModel>
        private set

    // Favorite modes
    lateinit var favorites: SnapshotStateList<FavoriteMode>
        private set

    // Music Tab State
    private lateinit var isOnMusicTabState: MutableState<Boolean>
    var isOnMusicTab: Boolean
        get() = isOnMusicTabState.value
        set(value) { isOnMusicTabState.value = value }

    // Music library
    lateinit var musicLibrary: SnapshotStateList<MusicTrack>
        private set

    // Music/audio input handling state
    private lateinit var musicInputModeState: MutableIntState
    var musicInputMode: Int
        get() = musicInputModeState.intValue
        set(value) { musicInputModeState.intValue = value }

    private lateinit var shouldStopMicState: MutableState<Boolean>
    var shouldStopMic: Boolean
        get() = shouldStopMicState.value
        set(value) { shouldStopMicState.value = value }

    private lateinit var shouldPersistParamsState: MutableState<Boolean>
    var shouldPersistParams: Boolean
        get() = shouldPersistParamsState.value
        set(value) { shouldPersistParamsState.value = value }

    // Community shared modes
    lateinit var sharedModes: SnapshotStateList<SharedMode>
        private set
    lateinit var popularModes: SnapshotStateList<SharedMode>
        private set
    lateinit var myCreations: SnapshotStateList<SharedMode>
        private set
    lateinit var myFavoriteIDs: SnapshotStateSet<Int>
        private set
    lateinit var pendingFavoriteIDs: SnapshotStateSet<Int>
        private set
    lateinit var pendingUnfavoriteIDs: SnapshotStateSet<Int>
        private set

    fun loadMessages() {
        val token = authToken
        // Without a token nothing is fetched and the local message list stays as it is.
        if (token.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val dtos = ApiService.fetchMessages()
                try {
                    for (dto in dtos) {
                        val idx = messages.indexOfFirst { it.id == dto.id }
                        if (idx < 0) {
                            // A null or unrecognized type falls back to SYSTEM, and an unparseable
                            // date falls back to the current time, so one bad entry never aborts
                            // the merge.
                            messages.add(MessageModel(
                                id = dto.id,
                                type = try { MessageType.valueOf(dto.type?.uppercase() ?: "SYSTEM") } catch (_: Exception) { MessageType.SYSTEM },
                                title = dto.title,
                                titleEn = dto.titleEn ?: "",
                                body = dto.body,
                                bodyEn = dto.bodyEn ?: "",
                                bodyJson = dto.bodyJson,
                                date = try { MessageModel.parseDate(dto.createdAt) } catch (_: Exception) { Date() },
                                isRead = dto.read,
                                titleJson = dto.titleJson
                            ))
                        } else {
                            // Read state only moves one way: a message read locally stays read
                            // even if the backend still reports it unread.
                            val existing = messages[idx]
                            // Update from backend, keeping local values where the backend has none
                            messages[idx] = existing.copy(
                                title = dto.title,
                                titleEn = dto.titleEn ?: existing.titleEn,
                                titleJson = dto.titleJson.ifEmpty { existing.titleJson },
                                body = dto.body,
                                bodyEn = dto.bodyEn ?: existing.bodyEn,
                                bodyJson = dto.bodyJson.ifEmpty { existing.bodyJson },
                                isRead = existing.isRead || dto.read
                            )
                        }
                    }
                    // The count is recomputed over the whole list rather than adjusted, so it also
                    // reflects messages that were already present.
                    unreadMessageCount = messages.count { !it.isRead }
                    save()
                    // User data is saved only for a positive user id.
                    userId.takeIf { it > 0 }?.let { saveUserData(it) }
                } catch (e: Exception) {
                }
            } catch (_: Exception) {}
        }
    }

    fun addBatteryAlert(title: String, body: String) {
        // A Toast has to be shown on the main thread, so this launch pins Dispatchers.Main.
        viewModelScope.launch(Dispatchers.Main) {
            Toast.makeText(getApplication(), "$title\n$body", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * This only launches hideMessageRemote; the local list is changed separately by
     * localHideMessage.
     */
    fun hideMessage(id: Int) {
        viewModelScope.launch {
            hideMessageRemote(id)
        }
    }

    /** Removes a message from local state. */
    fun localHideMessage(id: Int) {
        // Every entry with this id is removed, and nothing happens if there is none.
        messages.removeAll { it.id == id }
    }

    /** Restores a previously removed message to local state. */
    fun localRestoreMessage(msg: MessageModel) {
        // Restoring is skipped when the id is already present, so repeated restores never
        // duplicate a message; it goes back at the top.
        if (messages.none { it.id == msg.id }) {
            messages.add(0, msg)
        }
    }

}
