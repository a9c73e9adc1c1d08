package com.milerel.hiku.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppState(application: Application) : AndroidViewModel(application) {
    val sharedModes = mutableStateListOf<SharedMode>()
    val myFavoriteIDs = mutableStateSetOf<Int>()
    private val pendingFavoriteIDs = mutableStateSetOf<Int>()
    private val pendingUnfavoriteIDs = mutableStateSetOf<Int>()

    companion object {
        @JvmStatic
        lateinit var instance: AppState
    }

    fun fetchSharedModes(): Job = viewModelScope.launch {
        try {
            val modes = ApiService.getSharedModes()
            // Replace the list atomically so observers never see it half-filled
            Snapshot.withMutableSnapshot {
                sharedModes.clear()
                sharedModes.addAll(modes)
            }
            save()
            // User data is only saved for a positive userId.
            userId.takeIf { it > 0 }?.let { saveUserData(it) }
        } catch (e: Exception) {
            // Silently ignore fetch errors for shared modes
        }
    }

    fun fetchPopularModes(): Job = viewModelScope.launch {
        try {
            val modes = ApiService.getPopularModes()
            popularModes.clear()
            popularModes.addAll(modes)
            save()
            userId.takeIf { it > 0 }?.let { saveUserData(it) }
        } catch (e: Exception) {
            // Silently ignore fetch errors for popular modes
        }
    }

    fun fetchMyCreations(): Job = viewModelScope.launch {
        try {
            val modes = ApiService.getMyCreations()
            myCreations.clear()
            myCreations.addAll(modes)
            userId.takeIf { it > 0 }?.let { saveUserData(it) }
        } catch (e: Exception) {
            // Silently ignore fetch errors for creations
        }
    }

    fun fetchMyFavorites(): Job = viewModelScope.launch {
        try {
            val modes = ApiService.getMyFavoriteModes()
            // The server list replaces local favorite ids; the pending sets are left as they are.
            myFavoriteIDs.clear()
            myFavoriteIDs.addAll(modes.map { it.id })
            userId.takeIf { it > 0 }?.let { saveUserData(it) }
        } catch (e: Exception) {
            // Silently ignore fetch errors for favorites
        }
    }

    /**
     * Local state changes first, then the server is called; if the call fails, the local favorite
     * stays and the id is queued for flushPendingFavorites.
     */
    fun favoriteSharedMode(id: Int) {
        val myAvatarUrl = userProfile?.avatarUrl
        sharedModes.replaceAll {
            if (it.id == id) {
                val newUseCount = it.useCount + 1
                // Own avatar goes first and is removed from the rest, then the list is
                // deduplicated and cut to 5; e.g. [a, b, me, c, d, e] becomes [me, a, b, c, d].
                val newRecent = listOfNotNull(if (myAvatarUrl != null && myAvatarUrl.isNotEmpty()) myAvatarUrl else null) +
                    it.recentFavoritors.filter { u -> u != myAvatarUrl }
                it.copy(
                    useCount = newUseCount,
                    recentFavoritors = newRecent.distinct().take(5)
                )
            } else {
                it
            }
        }
        myFavoriteIDs.add(id)
        // Drop any queued unfavorite for this id so a later flush cannot undo the favorite just
        // made.
        pendingUnfavoriteIDs.remove(id)
        save()

        viewModelScope.launch {
            try {
                ApiService.favoriteMode(id)
            } catch (e: Exception) {
                // Queue for a later retry
                pendingFavoriteIDs.add(id)
                save()
            }
        }
    }

    fun unfavoriteSharedMode(id: Int) {
        val myAvatarUrl = userProfile?.avatarUrl
        sharedModes.replaceAll {
            if (it.id == id) {
                // Clamped so a count already at 0 stays at 0 instead of going negative.
                val newUseCount = maxOf(0, it.useCount - 1)
                val newRecent = it.recentFavoritors.filter { u -> u != myAvatarUrl }
                it.copy(
                    useCount = newUseCount,
                    recentFavoritors = newRecent
                )
            } else {
                it
            }
        }
        myFavoriteIDs.remove(id)
        // Drop any queued favorite for this id so a later flush cannot re-add it.
        pendingFavoriteIDs.remove(id)
        save()

        viewModelScope.launch {
            try {
                ApiService.unfavoriteMode(id)
            } catch (e: Exception) {
                // Queue for a later retry
                pendingUnfavoriteIDs.add(id)
                save()
            }
        }
    }

    suspend fun flushPendingFavorites() {
        // Copies are taken because the loops below remove from the live sets while iterating; ids
        // queued meanwhile wait for the next flush.
        val favIDs = pendingFavoriteIDs.toSet()
        val unfavIDs = pendingUnfavoriteIDs.toSet()

        for (id in favIDs) {
            try {
                ApiService.favoriteMode(id)
                pendingFavoriteIDs.remove(id)
            } catch (e: Exception) {
                // Keep pending if failed
            }
        }
        // Unfavorites are sent after all favorites; a failed id stays queued for the next flush.
        for (id in unfavIDs) {
            try {
                ApiService.unfavoriteMode(id)
                pendingUnfavoriteIDs.remove(id)
            } catch (e: Exception) {
                // Keep pending if failed
            }
        }
        // Saves whenever anything was queued, even if every call failed.
        if (favIDs.isNotEmpty() || unfavIDs.isNotEmpty()) {
            save()
        }
    }
}
